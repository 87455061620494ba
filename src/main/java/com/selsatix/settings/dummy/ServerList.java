/*
 * Parses an XML stream of EPG server entries into a list of ServerInfo records and walks them with
 * a shared cursor. The constructor reads each epg-addr element, taking its name attribute and the
 * domain attributes of its first-epg and reserve-epg children, and appends the record when the
 * element closes. The cursor m_nNowPos starts at -1, so the first getNextItem call lands on index
 * 0. getPreItem and getNextItem then move it one place at a time, while getItem reads by index
 * without moving it.
 */
package com.selsatix.settings.dummy;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.talberix.jumptv.R;

import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class ServerList
{
	public static class ServerInfo
	{
		public String strServerName;
		public String strFirstEPG;
		public String strSecondEPG;
		
		public ServerInfo() {
			strServerName = "";
			strFirstEPG = "";
			strSecondEPG = "";
		}
		
		public ServerInfo(String strName, String s1, String s2) {
			strServerName = strName;
			strFirstEPG = s1;
			strSecondEPG = s2;
		}

		public void setName(String str)
		{
			strServerName = str;
		}

		public void setFirstEPG(String str)
		{
			strFirstEPG = str;
		}

		public void setSecondEPG(String str)
		{
			strSecondEPG = str;
		}

		public boolean isEmpty()
		{
			// Returns true when any one of the three fields is empty, not only when all of them
			// are.
			if(strServerName.isEmpty() || strFirstEPG.isEmpty() || strSecondEPG.isEmpty())
			{
				return true;
			}
			
			return false;
		}
		
		/**
		 * Each field gets its label from string resources as a prefix, giving three entries in the
		 * order name, first EPG, second EPG.
		 */
		public ArrayList<String> getListSvrInfo(Context ct)
		{
			ArrayList<String> al = new ArrayList<String>();

			String strTemp = ct.getString(R.string.server_svr_name);
			String strName = strTemp + strServerName;
			al.add(strName);

			strTemp = ct.getString(R.string.server_svr_first);
			strName = strTemp + strFirstEPG;
			al.add(strName);

			strTemp = ct.getString(R.string.server_svr_second);
			strName = strTemp + strSecondEPG;
			al.add(strName);

			return al;
		}
				
		/**
		 * Builds the same three labelled lines as getListSvrInfo, joined into one string with a
		 * CRLF after each line, including the last.
		 */
		public String getStringSvrInfo(Context ct)
		{
			String strInfo = "";
			
			String strTemp = ct.getString(R.string.server_svr_name);
			String strName = strTemp + strServerName;
			strInfo += strName;
			strInfo += "\r\n";

			strTemp = ct.getString(R.string.server_svr_first);
			strName = strTemp + strFirstEPG;
			strInfo += strName ;
			strInfo += "\r\n";

			strTemp = ct.getString(R.string.server_svr_second);
			strName = strTemp + strSecondEPG;
			strInfo += strName ;
			strInfo += "\r\n";
			
			return strInfo;
		}
	}
	
	protected ArrayList<ServerInfo> listServers;
	/**
	 * Index of the current item; -1 means no item has been visited yet.
	 */
	protected int m_nNowPos;
	
	public ServerList(InputStream inSt)
	{
		m_nNowPos = -1;
		
		XmlPullParser parser = Xml.newPullParser();
		
		try
		{
			ServerInfo si = null;
			parser.setInput(inSt, "UTF-8");
			int eventType = parser.getEventType();
			while(eventType != XmlPullParser.END_DOCUMENT)
			{
				switch (eventType)
				{
				case XmlPullParser.START_DOCUMENT:
					// The list is created only when the parser reports the document start, not
					// when the field is declared.
					listServers = new ArrayList<ServerInfo>();
					break;
				case XmlPullParser.START_TAG:
					String strName = parser.getName();
					if (strName.equalsIgnoreCase("epg-addr"))
					{
						si = new ServerInfo();
						// A new epg-addr replaces any open record without adding it, and child
						// tags outside an epg-addr are ignored because si is null there.
						si.setName(parser.getAttributeValue(null, "name"));
					}
					else if(si != null)
					{
						if (strName.equalsIgnoreCase("first-epg"))
						{
							si.setFirstEPG(parser.getAttributeValue(null, "domain"));
						}
						else if (strName.equalsIgnoreCase("reserve-epg"))
						{
							si.setSecondEPG(parser.getAttributeValue(null, "domain"));
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if(parser.getName().equalsIgnoreCase("epg-addr"))
					{
						if (si != null)
						{
							addItem(si);
							// Clearing si stops a later stray first-epg or reserve-epg from
							// changing a record already in the list.
							si = null;
						}
					}
					break;
				}
				eventType = parser.next();
			}
		}
		catch (Exception e)
		{
			// Parse errors are logged and swallowed, so entries added before the failure stay in
			// the list.
			e.printStackTrace();
			Log.d("JumpTV", "praser xml catch e");
		}
		finally
		{
			// The stream is closed whether parsing succeeds or fails, so callers must not reuse
			// it.
			try { inSt.close(); } catch (Exception e) { }
		}
	}

	protected void addItem(ServerInfo si)
	{
		listServers.add(si);
	}
	
	public int getPos()
	{
		return m_nNowPos;
	}
	
	public void setPos(int n)
	{
		m_nNowPos = n;
	}
	
	public ServerInfo getFirstItem()
	{
		// The cursor is set to 0 even for an empty list, so a later getNextItem returns null
		// instead of starting over.
		m_nNowPos = 0;
		return (listServers.isEmpty()) ? null : listServers.get(m_nNowPos);
	}
	
	public ServerInfo getPreItem()
	{
		ServerInfo si = null;
		// At 0 or -1 the cursor does not move and null is returned; from 2 it steps to 1 and
		// returns that item.
		if(m_nNowPos > 0)
		{
			m_nNowPos--;
			if(m_nNowPos < listServers.size())
			{
				si = listServers.get(m_nNowPos);
			}
		}
		return si;
	}
	
	public ServerInfo getNextItem()
	{
		if(m_nNowPos < 0)
		{
			return getFirstItem();
		}
		else if (m_nNowPos >= listServers.size()-1)
		{
			return null;
		}

		// Reached only when the cursor is below the last index; with 3 items, a call at 2 returns
		// null and the cursor stays at 2.
		m_nNowPos++;
		return listServers.get(m_nNowPos);
	}
	
	public int size()
	{
		return listServers.size();
	}

	public ServerInfo getItem(int nPos)
	{
		// An out-of-range index returns null instead of throwing, and the cursor is left
		// unchanged.
		return ((nPos >= 0) && (nPos < listServers.size())) ? listServers.get(nPos) : null;
	}
}
