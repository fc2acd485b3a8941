/*
 * Pairs a header with a body; the transfer threads reuse one instance per connection, overwriting
 * both parts for each request and reply.
 */
package com.lorrafen.sock;

public class SyhzMessage 
{
	/// Header.
	private SyhzHeader header = null;
	
	/// Message body.
	private Object body = null;
	
	/// Constructor.
	public SyhzMessage() 
	{
		
	}
	
	/// Constructor.
    public SyhzMessage(SyhzHeader hder) 
    {
    	header = hder;
    }
	
	/// Constructor.
    public SyhzMessage(SyhzHeader hder, Object bodyObj) 
    {
    	header = hder;
    	body   = bodyObj;
    }
    
    public final void setHeader(SyhzHeader hed)
    {
    	header = hed;
    }
    
    public final SyhzHeader getHeader()
    {
    	return header;
    }
    
    /**
     * Stored as Object, but sendData and recvData only put or cast byte arrays here, or null for a
     * bare header.
     */
    public final void setBody(Object obj)
    {
    	body = obj;
    }
    
    public final Object getBody()
    {
    	return body;
    }
}
