/*
 * A combo box offering a fixed list of eleven javax.measure units: ten lengths plus the degree
 * angle. Each entry is displayed by its long name. The Vector built in the constructor backs the
 * combo model, so a combo index is also an index into vecUnitInfo. The index-based getters and the
 * selected-unit methods rely on that correspondence. If building the list throws, the combo is
 * empty, vecUnitInfo stays null, and every lookup returns null or -1.
 */
package org.altevex.gis.ui.utils;

import java.util.Vector;

import javax.measure.unit.NonSI;
import javax.measure.unit.SI;
import javax.measure.unit.Unit;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

public class UnitSelector extends JComboBox
{
	private Vector<UnitInfo> vecUnitInfo = null;
	
	public UnitSelector()
	{
		DefaultComboBoxModel cmodel = null;
		
		try
		{
			// The assignment only happens when createUnitsList returns, so after a failure
			// vecUnitInfo is still null and the getters below take their null branches.
			vecUnitInfo = createUnitsList();
			cmodel = new DefaultComboBoxModel(vecUnitInfo);
		}
		catch(Exception ex)
		{
			cmodel = new DefaultComboBoxModel();
		}
		
		setModel(cmodel);
	}
	
	//Create the list of units
	private Vector<UnitInfo> createUnitsList()throws Exception
	{
	    // Insertion order fixes each unit's index: 0 is Kilometer, 1 is Meter and 10 is Degree, so
	    // reordering these lines changes what any stored index means.
	    Vector<UnitInfo> vec = new Vector<UnitInfo>();
	    
	    //Define the units
	    vec.addElement(new UnitInfo(SI.KILOMETER,			"km",		"Kilometer"));
	    vec.addElement(new UnitInfo(SI.METER,				"m",		"Meter"));
	    vec.addElement(new UnitInfo(SI.CENTIMETER,			"cm",		"Centimeter"));
	    vec.addElement(new UnitInfo(SI.MILLIMETER,			"mm",		"Millimeter"));
	    
	    vec.addElement(new UnitInfo(NonSI.NAUTICAL_MILE,	"nmile",	"Nautical Mile"));
	    vec.addElement(new UnitInfo(NonSI.INCH,				"inch",		"Inch"));
	    vec.addElement(new UnitInfo(NonSI.FOOT, 			"ft", 		"Foot"));
	    vec.addElement(new UnitInfo(NonSI.YARD,				"yard",		"Yard"));
	    vec.addElement(new UnitInfo(NonSI.MILE,				"mile",		"Statute Mile"));
	    vec.addElement(new UnitInfo(NonSI.FOOT_SURVEY_US,	"usft",		"US Survey Foot"));
	    
	    vec.addElement(new UnitInfo(NonSI.DEGREE_ANGLE,		"degree",	"Degree"));

	    return vec;
	}
	
	/**
	 * Returns unit.
	 * @param index
	 * @return
	 */
	public Unit getUnitByIndex(int index)
	{
		// An index of -1, which getSelectedIndex reports when nothing is selected, falls outside
		// the range check and yields null.
		if(vecUnitInfo == null)return null;
		if(index >= 0 && index < vecUnitInfo.size())
			return vecUnitInfo.get(index).getUnit();
		else
			return null;
	}
	
	/**
	 * Returns long unit name.
	 * @param index
	 * @return
	 */
	public String getUnitNameByIndex(int index)
	{
		if(vecUnitInfo == null)return null;
		if(index >= 0 && index < vecUnitInfo.size())
			return vecUnitInfo.get(index).getLongName();
		else
			return null;
	}
	
	/**
	 * Returns short unit name.
	 * @param index
	 * @return
	 */
	public String getUnitShortNameByIndex(int index)
	{
		if(vecUnitInfo == null)return null;
		if(index >= 0 && index < vecUnitInfo.size())
			return vecUnitInfo.get(index).getShortName();
		else
			return null;
	}
	
	/**
	 * Returns unit index by unit.
	 * @param unit
	 * @return
	 */
	public int getUnitIndex(Unit unit)
	{
		// Linear search using Unit.equals that returns the first match. It returns -1 for a null
		// unit, a unit not in the list, or a failed construction.
		if(vecUnitInfo == null)return -1;
		if(unit == null)return -1;
		
		for(int i = 0; i < vecUnitInfo.size(); i++)
		{
			UnitInfo uinfo = vecUnitInfo.get(i);
			if(unit.equals(uinfo.getUnit()))
				return i;
		}
		
		return -1;
	}
	
	/**
	 * Returns selected unit.
	 * @return
	 */
	public Unit getSelectedUnit()
	{
		int index = getSelectedIndex();
		return getUnitByIndex(index);
	}
	
	/**
	 * Sets selected unit
	 * @param unit
	 */
	public void setSelectedUnit(Unit unit)
	{
		int index = getUnitIndex(unit);
		// A unit that is not listed gives -1, and setSelectedIndex(-1) clears the selection
		// instead of keeping the previous one.
		setSelectedIndex(index);
	}
	
	/**
	 * Helper class for keeping unit's, unit's short and long names.
	 */
	private class UnitInfo
	{
		private Unit unit = null;
		private String shortName = "na";
		private String longName = "Unknown";

		public UnitInfo(Unit unit, String sname, String lname)throws Exception
		{
			if(unit == null)throw new Exception("UnitInfo - Unit is null or incorrect!");
			if(sname == null || sname.trim().length() <= 0 || 
					lname == null || lname.trim().length() <= 0)
				throw new Exception("UnitInfo - Unit name is not set!");

			this.unit = unit;
			this.shortName = sname;
			this.longName = lname;
		}
		
		public Unit getUnit()
		{
			return unit;
		}

		public String getShortName()
		{
			return shortName;
		}

		public String getLongName()
		{
			return longName;
		}
		
		/**
		 * Two entries match when their units are equal, whatever their names.
		 */
		public boolean equals(UnitInfo uinfo)
		{
			if(uinfo == null)return false;
			
			return unit.equals(uinfo.getUnit());
		}
		
		/**
		 * The combo's default renderer shows toString, so the long name is what the user sees.
		 */
		public String toString()
		{
			return longName;
		}
	}
}
