/*
 * Builds one zodiac sign from a DOM element by reading its date range, names, description and
 * per-sign link scores from child tags, then finding a drawable by its lowercased name.
 * getNodeValue and getNodeValueInt turn missing or malformed tags into null or -1. getLikeness
 * reads the link map built here and adds random jitter to the stored score.
 */
package com.syveno.v3;

import android.annotation.SuppressLint;
import android.app.Activity;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@SuppressLint("DefaultLocale")
public class ZodiacSign {
	
	public static final String XML_NODE_START_MONTH= "startMonth";
	public static final String XML_NODE_START_DAY= "startDay";
	public static final String XML_NODE_END_MONTH= "endMonth";
	public static final String XML_NODE_END_DAY= "endDay";
	public static final String XML_NODE_DESCRIPTION= "description";
	public static final String XML_NODE_LINKS= "link";
	/**
	 * Has the same text as XML_NODE_NAME, but is read as an attribute of each link element rather
	 * than as a child tag.
	 */
	public static final String XML_ATTRIBUTE_LINK_NAME= "name";
	public static final String XML_NODE_NAME= "name";
	public static final String XML_NODE_ENGLISH_NAME= "englishName";
	
	/**
	 * These defaults stay only when the node is not an Element; otherwise a missing or non-numeric
	 * tag gives -1.
	 */
	private int startMonth= 1;
	private int startDay= 1;
	
	private int endMonth= 1;
	private int endDay= 1;
	
	private String description= null;
	private Map<String, Integer> links= null;
	
	private String name= null;
	private String englishName= null;
	
	private int iconResId= -1;
	
	public ZodiacSign(final Activity context, final Node xmlNode) {
		if (xmlNode instanceof Element) {
			links= new HashMap<>();
			
			final Element element= (Element) xmlNode;
			startMonth= getNodeValueInt(element, XML_NODE_START_MONTH);
			startDay= getNodeValueInt(element, XML_NODE_START_DAY);
			
			endMonth= getNodeValueInt(element, XML_NODE_END_MONTH);
			endDay= getNodeValueInt(element, XML_NODE_END_DAY);
			
			name= getNodeValue(element, XML_NODE_NAME);
			englishName= getNodeValue(element, XML_NODE_ENGLISH_NAME);
			
			description= getNodeValue(element, XML_NODE_DESCRIPTION);
			
			// Matches link elements at any depth; a repeated name attribute keeps the last value
			// parsed, and non-numeric text is skipped.
			NodeList nodeList= element.getElementsByTagName(XML_NODE_LINKS);
			for (int i= 0; i < nodeList.getLength(); i++) {
				final Node node= nodeList.item(i);
				
				if (node instanceof Element) {
					final Element linkElement= (Element) node;
					final String key= linkElement.getAttribute(XML_ATTRIBUTE_LINK_NAME);
					final String value= linkElement.getTextContent();
					
					try {
						links.put(key, Integer.parseInt(value));
					} catch (NumberFormatException e) {
						// ignore
					}
				}
			}
		}
		// Looks up the drawable zodiac_ plus the lowercased name, so Leo gives zodiac_leo;
		// getIdentifier returns 0 when no such drawable exists.
		iconResId= context.getResources().getIdentifier("zodiac_" + name.toLowerCase(), "drawable", context.getPackageName());
	}
	
	public int getStartMonth() {
		return startMonth;
	}
	
	public void setStartMonth(final int startMonth) {
		this.startMonth= startMonth;
	}
	
	public int getStartDay() {
		return startDay;
	}
	
	public void setStartDay(final int startDay) {
		this.startDay= startDay;
	}
	
	public int getEndMonth() {
		return endMonth;
	}
	
	public void setEndMonth(final int endMonth) {
		this.endMonth= endMonth;
	}
	
	public int getEndDay() {
		return endDay;
	}
	
	public void setEndDay(final int endDay) {
		this.endDay= endDay;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(final String description) {
		this.description= description;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(final String name) {
		this.name= name;
	}
	
	public String getEnglishName() {
		return englishName;
	}
	
	public void setEnglishName(final String englishName) {
		this.englishName= englishName;
	}
	
	public int getIconResId() {
		return iconResId;
	}
	
	private String getNodeValue(final Element element, final String keyword) {
		try {
			// Only the first matching descendant is used; when there is none, item(0) is null and
			// the caught exception returns null.
			return element.getElementsByTagName(keyword).item(0).getTextContent();
		} catch (Exception e) {
			return null;
		}
	}

	private int getNodeValueInt(final Element element, final String keyword) {
		try {
			return Integer.parseInt(getNodeValue(element, keyword));
		} catch (Exception e) {
			return -1;
		}
	}
	
	public int getLikeness(final String signName) {
		final Integer result= links.get(signName);
		
		// A sign missing from the links map counts as 50 and takes the last branch; each call uses
		// a new Random, so results vary.
		int resInt= (result != null) ? result : 50;
		// A stored 100 drops to between 90 and 100, because nextInt(11) gives 0 to 10; a stored 0
		// rises to between 0 and 39.
		if (resInt == 100) {
			resInt= resInt - (new Random().nextInt(11));
		} else if (resInt == 0) {
			resInt= resInt + (new Random().nextInt(40));
		} else {
			// Other scores only rise, up to 100: 50 with a draw of 1.2 gives 50 + 18 = 68 after
			// truncation.
			resInt= Math.min(100, (int) (resInt + Math.abs(new Random().nextGaussian()) * 15));
		}
		return resInt;
	}
}
