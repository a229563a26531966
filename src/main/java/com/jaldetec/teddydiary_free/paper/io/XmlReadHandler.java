/*
 * SAX handler that turns paragraph-based XML into a list of child view records and a user title.
 * Each opening "p" starts a record and fills its name, id and top margin from attributes. Nested
 * br, img, param and a elements, plus character data, then fill the record's data. The closing "p"
 * appends the record, unless it was the title paragraph. The state lives in mitem, mBuilder and
 * the mbIn flags, so img, param and a are expected inside an open p. Callers read getdata and
 * getUserTitle after parsing.
 */
package com.jaldetec.teddydiary_free.paper.io;

import com.jaldetec.teddydiary_free.paper.PaperUtils;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlReadHandler extends DefaultHandler {
	/**
	 * Returns null if no "p" element was parsed, because the list is created lazily.
	 */
	public ArrayList<PaperUtils.childViewData> getdata(){
		return mLoader_data;
	}	

	/**
	 * Stays null until character data arrives inside a UserTitle paragraph.
	 */
	public String getUserTitle(){
		return mUserTitle;
	}
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}

	@Override
	public void startElement(String namespaceURI, String localName, 
			String qName, Attributes atts)
			throws SAXException {
		
		String attsData;
		
		if(localName.equals("p")){
			// The list and the current record are both created on demand.
			if(mLoader_data==null)  mLoader_data = new ArrayList<PaperUtils.childViewData>();
			if(mitem==null)	mitem = new PaperUtils.childViewData();
			
			attsData =atts.getValue("class");
			if(attsData!=null){
				mitem.mViewName = attsData;
				if("UserTitle".equals(attsData)){
					mbInUserTitle = true;
					mBuilder = new StringBuilder();
				}else if("editview".equals(attsData)){
					mbInEditText = true;
					mBuilder = new StringBuilder();
				}
				else if("recordview".equals(attsData)){
					mbInRecord = true;					
				}
				
			}
			attsData = atts.getValue("id");
			if (attsData != null)
				mitem.mViewId = Integer.parseInt(attsData);
			
			// style holds the top margin as "...:<n>px"
			attsData = atts.getValue("style");
			if(attsData!=null){
				// For example, "margin-top:12px" is cut after the last colon to "12px", then
				// before "px" to "12", giving 12.
				int index = attsData.lastIndexOf(":");
				if(index>=0){
					attsData = attsData.substring(index+1); 
					index = attsData.lastIndexOf("px");
					attsData = attsData.substring(0, index);					
					mitem.mMarginTop = Integer.parseInt(attsData);
				}
			}
				
		}else if(localName.equals("br")){
			// A line break is kept only in editview text. mViewData is updated here so that a
			// trailing break survives even when no text follows it.
			if ((mBuilder != null)  && mbInEditText) {
				mBuilder.append("\n");
				
				if(mitem != null){
					mitem.mViewData = mBuilder.toString();										
				}
			}
		}
		else if(localName.equals("img")){
			// Only image and sketch records take src, width and height; both sizes must be
			// numeric.
			if("imageview".equals(mitem.mViewName)
					|| "sketchpad".equals(mitem.mViewName)){
				attsData = atts.getValue("src");
				mitem.mViewData = attsData;
				attsData = atts.getValue("width");
				mitem.width =Integer.parseInt(attsData);
				attsData = atts.getValue("height");
				mitem.height =Integer.parseInt(attsData);
			}
		}
		else if(localName.equals("param")){
			if("recordview".equals(mitem.mViewName)){
				// Only the Filename param sets the record's data; other params are read but
				// ignored.
				if(atts.getValue("name").equals("Filename")){
					mbInFilename = true;
				}
				attsData = atts.getValue("value");
				if(mbInFilename){
					mitem.mViewData = attsData;
					mbInFilename = false;
				}				
			}				
		}		
		else if(localName.equals("a")){
			if("videoview".equals(mitem.mViewName)){
				attsData = atts.getValue("href");
				// For "file:/v.mp4", the text after the first colon, "/v.mp4", is kept.
				int index = attsData.indexOf(":");
				if(index>=0){
					mitem.mViewData = attsData.substring(index+1);
				}	
				else
					mitem.mViewData = attsData;					
			}
		}
		
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		
		if(localName.equals("p")){
			if(mbInUserTitle){
				// the title paragraph is not added as a child view
				mbInUserTitle = false;
				mBuilder = null;			
			}else{
				if(mbInEditText){
					mbInEditText = false;
					mBuilder = null;
				}else if(mbInRecord){
					// A record paragraph with no Filename param gets "audio/" as its data.
					if(mitem.mViewData==null)
						mitem.mViewData = "audio/";
					mbInRecord = false;
				}		
				mLoader_data.add(mitem);
				mitem = null;	
			}
		}		
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		
		if (mBuilder != null) {
			// SAX can split text into several chunks, so the builder accumulates them, and the
			// whole text so far is reassigned on each call.
			mBuilder.append(ch, start, length);
			
			if(mbInUserTitle){
				mUserTitle = mBuilder.toString();
			}
			
			else if(mitem != null
					&& mbInEditText){				
				mitem.mViewData = mBuilder.toString();
				
			}			
		}	
	}

	private String mUserTitle=null;
	private ArrayList<PaperUtils.childViewData> mLoader_data = null;
	private PaperUtils.childViewData mitem = null;
	private StringBuilder mBuilder = null;
	private boolean mbInUserTitle = false;
	private boolean mbInEditText = false;
	private boolean mbInRecord = false;
	private boolean mbInFilename = false;
	private boolean mbIn_Data = false;
	
	
}
