/*
 * Recharges points from the send screen through the amount dialog, with the payment outcome fixed
 * by PayTask.setPaid. An empty amount must give the amount tip, an unpaid attempt a failure toast,
 * and a paid one the success text. The user screen must then show the balance raised only by the
 * paid amount. The test finally signs an order parameter map with the rsa_zfb key and verifies the
 * signature with a public key rebuilt from that private key.
 */
package com.lorrafen.more;

import com.lorrafen.AppRig;

import static com.lorrafen.AppRig.HOME;
import static com.lorrafen.AppRig.text;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.util.Base64;
import android.widget.EditText;

import com.alipay.sdk.app.PayTask;
import com.lorrafen.aiyuntui.R;
import com.lorrafen.alipay.OrderInfoUtil2_0;

import java.net.URLDecoder;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RechargeTest
{
	private final AppRig rig = new AppRig();
	
	@After
	public void tearDown()
	{
		// Resets the static paid flag so the next test starts unpaid.
		PayTask.setPaid(false);
		rig.close();
	}
	
	/** The send screen's right button opens the amount dialog; types the amount and commits it. */
	private void recharge(String strAmount)
	{
		// Clearing toasts first means the toast read afterwards comes from this attempt.
		ShadowToast.reset();
		rig.clickRight();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText)dialog.findViewById(R.id.edtvalue)).setText(strAmount);
		dialog.findViewById(R.id.commit).performClick();
		rig.host.pump();
	}
	
	@Test
	public void rechargeNeedsAnAmountAndPaymentThenCreditsThePoints() throws Exception
	{
		rig.startServer();
		rig.login();
		Activity send = rig.show("android.intent.action.SEND_BROADCAST", HOME);
		recharge("");
		assertTrue(text(R.string.valuetips_activity_recharge).equals(ShadowToast.getTextOfLatestToast()));
		recharge("20");
		rig.waitToast("支付失败", 5000);
		
		PayTask.setPaid(true);
		recharge("20");
		rig.waitFor(() -> "充值成功！".equals(AppRig.text(send, R.id.txttips)), 10000);
		// 未付款的那次没有入账：123.45 只涨了 20
		Activity user = rig.show("android.intent.action.USER_BROADCAST", HOME);
		rig.clickRight();
		rig.waitFor(() -> "143.45".equals(AppRig.text(user, R.id.txtusepoint)), 10000);
		
		// 订单签名可用 rsa_zfb 的公钥验证
		Map<String, String> mapParam = new TreeMap<String, String>(OrderInfoUtil2_0.buildOrderParamMap(text(R.string.key_zfb), true, "t", "d", 20f));
		String strSign = OrderInfoUtil2_0.getSign(mapParam, text(R.string.rsa_zfb), true);
		// The key is parsed as PKCS#8 so that its modulus and public exponent can form the
		// matching public key.
		RSAPrivateCrtKey priKey = (RSAPrivateCrtKey)KeyFactory.getInstance("RSA")
				.generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(text(R.string.rsa_zfb), Base64.DEFAULT)));
		Signature sig = Signature.getInstance("SHA256withRSA");
		sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(priKey.getModulus(), priKey.getPublicExponent())));
		// Rebuilds the signed content as key=value pairs joined by & in key order, encoded as
		// UTF-8.
		sig.update(mapParam.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&")).getBytes("UTF-8"));
		// The first five characters of the sign are skipped, and the rest is URL-decoded and then
		// Base64-decoded into the signature bytes.
		assertTrue(sig.verify(Base64.decode(URLDecoder.decode(strSign.substring(5), "UTF-8"), Base64.DEFAULT)));
	}
}
