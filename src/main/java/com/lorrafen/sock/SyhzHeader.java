/*
 * Holds the nine int fields that open every packet of the socket file-transfer protocol, in the
 * order the transfer threads write and read them. The defaults already form a valid header-only
 * packet: the magic tag and a length of 36. Beyond the constructors it offers only accessors, a
 * shallow clone and a debug string.
 */
package com.lorrafen.sock;

public class SyhzHeader implements Cloneable {

	/**
	 * Magic value every received packet must start with; recvData rejects a packet whose first int
	 * differs.
	 */
	public static final int TAG_VALUE  = 87654321;

	/**
	 * Capacity of each transfer thread's send and receive buffer, so also the largest packet they
	 * accept, header included.
	 */
	public static final int FILE_BUFLEN = 8 * 1024;
	/**
	 * Nine 4-byte ints; the length field counts these 36 bytes plus the body, so a bare request
	 * carries 36.
	 */
	public static final int LEN_HEADER  = 36;

    /// <summary>
    /// Magic number
    /// </summary>
    private int tag = TAG_VALUE;

    /// <summary>
    /// Length = headerlength + bodylength(int)
    /// </summary>
    private int length = LEN_HEADER;

    /// <summary>
    /// UserID
    /// </summary>
    private int userid = 0;

    /// <summary>
    /// Command
    /// </summary>
    private int command = 0;

    /// <summary>
    /// Version
    /// </summary>
    private int version = 0;

    /// <summary>
    /// Sequence
    /// </summary>
    private int sequence = 0;

    /// <summary>
    /// Extend1
    /// </summary>
    private int extend1 = 0;

    /// <summary>
    /// Extend2
    /// </summary>
    private int extend2 = 0;

    /// <summary>
    /// Result
    /// </summary>
    private int result = 0;

    public SyhzHeader() 
    {
    	
	}
    
    public SyhzHeader(int stag, int slen, int suid, int scmd, int sver, int ssqc, int sext1, int sext2, int srlt) 
    {
    	tag  = stag;
    	length  = slen;
    	userid  = suid;
    	command = scmd;
    	version = sver;
    	sequence = ssqc;
    	extend1 = sext1;
    	extend2 = sext2;
    	result = srlt;
	}
    
    /**
     * Every field is a primitive, so the shallow copy from Object.clone is fully independent;
     * since the class implements Cloneable the catch cannot fire and null is not returned.
     */
    public SyhzHeader clone() {
		SyhzHeader com = null;
		try {
			com = (SyhzHeader) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return com;
	}

	public final void setTag(int value)
	{
		tag = value;
	}
	
	public final int getTag()
	{
		return tag;
	}
	
	public final void setLength(int value)
	{
		length = value;
	}
	
	public final int getLength()
	{
		return length;
	}
	
	public final void setUserid(int value)
	{
		userid = value;
	}
	
	public final int getUserid()
	{
		return userid;
	}
	
	public final void setCommand(int value)
	{
		command = value;
	}
	
	public final int getCommand()
	{
		return command;
	}
	
	public final void setVersion(int value)
	{
		version = value;
	}
	
	public final int getVersion()
	{
		return version;
	}
	
	public final void setSequence(int value)
	{
		sequence = value;
	}
	
	public final int getSequence()
	{
		return sequence;
	}
	
	public final void setExtend1(int value)
	{
		extend1 = value;
	}
	
	public final int getExtend1()
	{
		return extend1;
	}
	
	public final void setExtend2(int value)
	{
		extend2 = value;
	}
	
	public final int getExtend2()
	{
		return extend2;
	}	
	
	public final void setResult(int value)
	{
		result = value;
	}
	
	public final int getResult()
	{
		return result;
	}

	@Override
	public String toString() 
	{
		StringBuffer sb = new StringBuffer();

		sb.append("header [");
		sb.append("tag=").append(tag);
		sb.append(", length=").append(length);
		sb.append(", userid=").append(userid);
		sb.append(", command=").append(command);
		sb.append(", version=").append(version);
		sb.append(", sequence=").append(sequence);
		sb.append(", extend1=").append(extend1);
		sb.append(", extend2=").append(extend2);
		sb.append(", result=").append(result);
		sb.append("]");

		return sb.toString();
	}	
}
