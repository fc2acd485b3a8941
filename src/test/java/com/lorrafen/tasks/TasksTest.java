/*
 * End-to-end tests of the task features: AppRig starts a local server seeded with TASKS, logs in
 * and brings up screens by action, and each test clicks views, then waits for the replies to
 * change texts, colours, toasts and list sizes. The helpers wrap the repeated steps: query presses
 * the header's right button and waits for a list to fill, commit presses the publish button and
 * returns the tip, confirm accepts the latest dialog, and row builds a row view from the adapter.
 * The rig is closed after every test.
 */
package com.lorrafen.tasks;

import com.lorrafen.AppRig;

import static com.lorrafen.AppRig.HOME;
import static com.lorrafen.AppRig.day;
import static com.lorrafen.AppRig.text;
import static com.lorrafen.AppRig.type;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorrafen.aiyuntui.R;
import com.lorrafen.util.QRCode;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The task jobs from MainActivity through the task screens, MainService, SockThread and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class TasksTest
{
	/**
	 * Actions passed to rig.show to reach the publish, task and user screens.
	 */
	private static final String SEND = "android.intent.action.SEND_BROADCAST";
	private static final String TASK = "android.intent.action.TASK_BROADCAST";
	private static final String USER = "android.intent.action.USER_BROADCAST";
	/**
	 * %1$d reuses the task id in the address, so task 6's address ends in /6/x, as the detail test
	 * checks.
	 */
	private static final String TASK_ROW = "{'taskid':%d,'userid':1,'title':'%s','addr':'http://weibo.com/%1$d/x','max':%d,'price':10,'minch':10,'cmit':%d,'newdate':'%s'},";
	/**
	 * Every row ends in a comma; TASKS closes each array and then replaces ",]" with "]", which
	 * drops the comma after the last row.
	 */
	private static final String COMM_ROW = "{'commid':%d,'taskid':%d,'userid':%d,'cont':'%s','succ':%d},";
	// 任务 1-4、6 今天发布，5 前天；评论 succ 0 待审核、1 已通过
	private static final String TASKS = ("'tasks':[" + String.format(TASK_ROW, 1, "进行中", 10, 1, day(0))
			+ String.format(TASK_ROW, 2, "已满", 2, 1, day(0)) + String.format(TASK_ROW, 3, "已完成", 2, 1, day(0))
			+ String.format(TASK_ROW, 4, "已终止", 5, 0, day(0)) + String.format(TASK_ROW, 5, "前天", 5, 1, day(2))
			+ String.format(TASK_ROW, 6, "详情", 10, 1, day(0)) + "],'comments':["
			+ String.format(COMM_ROW, 1, 1, 11, "c1", 0) + String.format(COMM_ROW, 2, 1, 12, "c2", 0)
			+ String.format(COMM_ROW, 3, 1, 12, "c3", 0) + String.format(COMM_ROW, 4, 1, 13, "c4", 0)
			+ String.format(COMM_ROW, 5, 1, 14, "c5", 0) + String.format(COMM_ROW, 6, 1, 15, "c6", 1)
			+ String.format(COMM_ROW, 7, 2, 11, "c7", 0) + String.format(COMM_ROW, 8, 2, 12, "c8", 1)
			+ String.format(COMM_ROW, 9, 3, 11, "c9", 1) + String.format(COMM_ROW, 10, 3, 12, "c10", 1)
			+ String.format(COMM_ROW, 11, 4, 21, "first", 1) + String.format(COMM_ROW, 12, 4, 22, "second", 1) + "],").replace(",]", "]");
	
	/**
	 * A fresh rig per test; tearDown closes it so no server or screen outlives the test.
	 */
	private final AppRig rig = new AppRig();
	
	@After
	public void tearDown()
	{
		rig.close();
	}
	
	@Test
	public void publishChecksTheFormSavesAndChargesAndWantsThePoints() throws Exception
	{
		rig.startServer();
		rig.login();
		Activity send = rig.show(SEND, HOME);
		// With nothing typed the tip is the title prompt; later steps fill one field at a time and
		// the earlier fields stay filled.
		assertEquals(text(R.string.intitle_activity_send), commit(send));
		type(send, R.id.edttitle, "单条");
		type(send, R.id.edtaddr, "weibo.com/1/A");
		assertEquals(text(R.string.erraddr_activity_send), commit(send));
		type(send, R.id.edtaddr, "http://weibo.com/1/A");
		type(send, R.id.edtsize, "5");
		type(send, R.id.edtprice, "0.090");
		// At the default minimum length the price floor is 0.100, so 0.090 is refused.
		assertEquals("根据评论最少字数计算，您的评论单价不能低于 0.100 TT币！", commit(send));
		// 16 字：单价加 3，服务器按同一规则定底价
		((Spinner)send.findViewById(R.id.minchar)).setSelection(10);
		// Pumping runs the spinner's selection handler, which raises the price to the new floor:
		// 0.100 + 0.030 = 0.130.
		rig.host.pump();
		assertEquals("0.130", AppRig.text(send, R.id.edtprice));
		assertEquals("发布任务成功！", commit(send));
		// 多行：行数 × 数量（2 × 3），或各行 "网址|数量" 之和（1 + 4）
		String[][] forms = {{"http://a.cn/1\nhttp://a.cn/2", "3"}, {"http://a.cn/3|1\nhttp://a.cn/4|4", "1"}};
		// Both forms keep the 0.130 price set above.
		for (String[] form : forms)
		{
			type(send, R.id.edttitle, "多条");
			type(send, R.id.edtaddr, form[0]);
			type(send, R.id.edtsize, form[1]);
			assertEquals("发布任务成功！", commit(send));
		}
		type(send, R.id.edttitle, "大单");
		type(send, R.id.edtaddr, "http://a.cn/5");
		// 100000 comments at 0.13 far exceed the balance, so the publish is refused.
		type(send, R.id.edtsize, "100000");
		assertEquals("余额不足，请先充值！", commit(send));
		
		// 123.45 - (5 + 6 + 5) × 0.13
		Activity user = rig.show(USER, HOME);
		// The refresh must show 123.45 - 16 × 0.13 = 123.45 - 2.08 = 121.37, counting the three
		// accepted publishes but not the refused one.
		rig.clickRight();
		rig.waitFor(() -> AppRig.text(user, R.id.txtusepoint).equals("121.37"), 5000);
	}
	
	@Test
	public void taskScreenListsTheRangeAndTheDetailAppendsPausesStartsAndStops() throws Exception
	{
		Activity task = start();
		// 今天的 1、2、6 进行中；前天的 5 不在范围内，3（已满额完成）、4（已终止）在往期
		ListView now = query(task, R.id.nowlistview, 3);
		// Task 2's comments reach its max of 2 with one still waiting, and that full row's title
		// is blue.
		assertEquals(color(R.color.blue), colour(row(now, R.id.nowtitle, "已满"), R.id.nowtitle));
		View open = row(now, R.id.nowtitle, "进行中");
		assertEquals(color(R.color.black), colour(open, R.id.nowtitle));
		// Task 1 has c1 to c5 waiting and c6 approved, hence 5 and 1.
		assertEquals("5", AppRig.text(open, R.id.nowwait));
		assertEquals("1", AppRig.text(open, R.id.nowsucc));
		task.findViewById(R.id.btnold).performClick();
		// query presses the header button again, which now queries the old tab.
		View done = row(query(task, R.id.oldlistview, 2), R.id.oldtitle, "已完成");
		assertEquals(color(R.color.black), colour(done, R.id.oldtitle));
		// Both of task 3's comments are approved, reaching its max of 2; the success count is
		// green while the title stays black.
		assertEquals(color(R.color.green), colour(done, R.id.oldsucc));
		task.findViewById(R.id.btnnow).performClick();
		
		row(now, R.id.nowtitle, "详情").findViewById(R.id.nowdetail).performClick();
		rig.host.pump();
		// The pump above lets the opened detail screen become the one rig.screen returns.
		Activity detail = rig.screen();
		rig.waitFor(() -> AppRig.text(detail, R.id.edttitle).equals("详情"), 5000);
		assertEquals("http://weibo.com/6/x", AppRig.text(detail, R.id.edtaddr));
		assertEquals("10", AppRig.text(detail, R.id.edttasksize));
		assertEquals(text(R.string.statusoning_activity_detail), AppRig.text(detail, R.id.edtstatus));
		
		// Appending 5 to task 6's size of 10 gives 15.
		detail.findViewById(R.id.btnappend).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText)dialog.findViewById(R.id.edtaddsize)).setText("5");
		dialog.findViewById(R.id.commit).performClick();
		answered(detail, "启动任务成功！", R.id.edttasksize, "15");
		detail.findViewById(R.id.btnpause).performClick();
		// Pause and stop ask for confirmation; start does not.
		confirm();
		answered(detail, "暂停任务成功！", R.id.edtstatus, text(R.string.statuspause_activity_detail));
		detail.findViewById(R.id.btnstart).performClick();
		answered(detail, "启动任务成功！", R.id.edtstatus, text(R.string.statusoning_activity_detail));
		detail.findViewById(R.id.btnstop).performClick();
		confirm();
		answered(detail, "停止任务成功！", R.id.edtstatus, text(R.string.statusstop_activity_detail));
		// 推送 16（在应答之后到达）：停止的任务离开进行中列表
		rig.waitFor(() -> now.getAdapter().getCount() == 2, 5000);
	}
	
	@Test
	public void waitingListApprovesSendsBackStopsAWorkerAndTheTaskRowFollows() throws Exception
	{
		Activity task = start();
		ListView now = query(task, R.id.nowlistview, 3);
		// Task 1's waiting count opens its vote list with the five pending comments, c1 to c5.
		row(now, R.id.nowtitle, "进行中").findViewById(R.id.nowwait).performClick();
		rig.host.pump();
		ListView votes = (ListView)rig.screen().findViewById(R.id.votelistview);
		rig.waitFor(() -> votes.getAdapter().getCount() > 0, 5000);
		assertEquals(5, votes.getAdapter().getCount());
		
		// Approving row 0 (c1) keeps it in the list with the success status.
		row(votes, 0).findViewById(R.id.status).performClick();
		String strSucc = text(R.string.statussucc_activity_list);
		rig.waitFor(() -> AppRig.text(row(votes, 0), R.id.status).equals(strSucc), 5000);
		// 退回 c4，附原因
		row(votes, 3).findViewById(R.id.back).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText)dialog.findViewById(R.id.edtvalue)).setText("太短");
		dialog.findViewById(R.id.commit).performClick();
		// The rejected c4 leaves the list: 5 rows become 4.
		rig.waitFor(() -> votes.getAdapter().getCount() == 4, 5000);
		// 长按 c2：停止用户 12，他的 c2、c3 都离开
		row(votes, 1).performLongClick();
		// Stopping user 12 removes c2 and c3 together: 4 rows become 2, c1 and c5.
		confirm();
		rig.waitFor(() -> votes.getAdapter().getCount() == 2, 5000);
		assertEquals("c5", AppRig.text(row(votes, 1), R.id.content));
		rig.clickRight();
		// After the header's right button, c5 at row 1 shows success as well.
		rig.waitFor(() -> AppRig.text(row(votes, 1), R.id.status).equals(strSucc), 5000);
		
		rig.controller.get().findViewById(R.id.btnheadleft).performClick();
		rig.host.pump();
		assertEquals(task, rig.screen());
		// 推送 16 在应答之后到达
		rig.waitFor(() -> AppRig.text(row(now, R.id.nowtitle, "进行中"), R.id.nowwait).equals("0"), 5000);
		// Approved are c6, c1 and c5 = 3; none wait, since c4 was sent back and c2, c3 left with
		// user 12.
		assertEquals("3", AppRig.text(row(now, R.id.nowtitle, "进行中"), R.id.nowsucc));
	}
	
	@Test
	public void exportWritesFileAndClipboardAndGreysTheTaskAfterACommentEdit() throws Exception
	{
		// Task 4 has max 5 and two approved comments, "first" and "second".
		Activity task = start();
		task.findViewById(R.id.btnold).performClick();
		ListView old = query(task, R.id.oldlistview, 2);
		assertEquals(color(R.color.black), colour(row(old, R.id.oldtitle, "已终止"), R.id.oldtitle));
		// Its success count opens the list of its approved comments.
		row(old, R.id.oldtitle, "已终止").findViewById(R.id.oldsucc).performClick();
		rig.host.pump();
		ListView votes = (ListView)rig.screen().findViewById(R.id.votelistview);
		rig.waitFor(() -> votes.getAdapter().getCount() > 0, 5000);
		assertEquals(2, votes.getAdapter().getCount());
		
		// Row 0 holds "second" and row 1 "first", the reverse of their ids, which is the order the
		// export keeps.
		assertEquals("first", AppRig.text(row(votes, 1), R.id.content));
		row(votes, 1).findViewById(R.id.edit).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText)dialog.findViewById(R.id.edtvalue)).setText("edited");
		dialog.findViewById(R.id.commit).performClick();
		rig.waitFor(() -> AppRig.text(row(votes, 1), R.id.content).equals("edited"), 5000);
		
		Context app = RuntimeEnvironment.getApplication();
		// The export file is "tt" plus the task id, under the base files path.
		File file = new File(QRCode.getBaseFilesPath(app), "tt4.txt");
		// Removed first so the read below sees only this export.
		file.delete();
		rig.clickRight();
		// The address, an empty line, then each comment in list order, every line ended by CRLF.
		String strText = "http://weibo.com/4/x\r\n\r\nsecond\r\nedited\r\n";
		assertEquals(strText, new String(Files.readAllBytes(file.toPath())));
		ClipboardManager clip = (ClipboardManager)app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(strText, clip.getPrimaryClip().getItemAt(0).getText().toString());
		
		rig.controller.get().findViewById(R.id.btnheadleft).performClick();
		rig.host.pump();
		assertEquals(task, rig.screen());
		// After the comment edit, the same title is drawn grey.
		assertEquals(color(R.color.gray), colour(row(old, R.id.oldtitle, "已终止"), R.id.oldtitle));
	}
	
	/** The stand-in with the tasks above, logged in, on the task screen. */
	private Activity start() throws Exception
	{
		rig.startServer(TASKS);
		rig.login();
		return rig.show(TASK, HOME);
	}
	
	/** The header button queries the shown tab; its list gets nCount rows. */
	private ListView query(Activity task, int nList, int nCount)
	{
		// Waits for any row before checking the exact count, so a slow reply fails on the count
		// rather than early.
		ListView list = (ListView)task.findViewById(nList);
		rig.clickRight();
		rig.waitFor(() -> list.getAdapter().getCount() > 0, 5000);
		assertEquals(nCount, list.getAdapter().getCount());
		return list;
	}
	
	/** Presses the send screen's commit button and returns the tip it ends with. */
	private String commit(Activity send)
	{
		send.findViewById(R.id.btncommit).performClick();
		rig.waitFor(() -> AppRig.text(send, R.id.txttips).length() > 0, 5000);
		return AppRig.text(send, R.id.txttips);
	}
	
	private void confirm()
	{
		// Only the most recent dialog is pressed; the pump then runs the work its click posted.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		rig.host.pump();
	}
	
	private void answered(Activity act, String strToast, int nId, String strText)
	{
		// The toast is awaited first, then the field value.
		rig.waitToast(strToast, 5000);
		rig.waitFor(() -> AppRig.text(act, nId).equals(strText), 5000);
	}
	
	private static View row(ListView list, int nPosi)
	{
		// Passing no convertView builds a new view from the adapter's current data, not the one on
		// screen.
		return list.getAdapter().getView(nPosi, null, list);
	}
	
	private static View row(ListView list, int nId, String strTitle)
	{
		// The first row whose nId text equals strTitle wins; no match fails with the title as the
		// message.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			if (AppRig.text(row(list, i), nId).equals(strTitle))
			{
				return row(list, i);
			}
		}
		throw new AssertionError(strTitle);
	}
	
	private static int colour(View row, int nId)
	{
		return ((TextView)row.findViewById(nId)).getCurrentTextColor();
	}
	
	private static int color(int nId)
	{
		// colour reads a drawn view and color resolves a resource, so both come out as comparable
		// ints.
		return RuntimeEnvironment.getApplication().getColor(nId);
	}
}
