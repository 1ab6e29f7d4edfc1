/*
 * Stateless helpers used across the GIS code: label lookups for layer and data type codes,
 * descriptive statistics over Double arrays that skip null entries, string and name checks, XML
 * escaping, and simple file copy and delete. The statistics build on each other: getDev computes
 * central moments around getMean, and the standard deviation, skewness and kurtosis methods derive
 * their results from those moments.
 */
package org.altevex.gis.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

public class Utils{
	
	/**
	 * Codes outside 1 to 5 fall back to a generic label rather than failing.
	 */
	static public String getMapLayerTypeAsStr(int type){
		switch(type){
		case 1: return "Point layer";
		case 2: return "Line layer";
		case 3: return "Polygon layer";
		case 4: return "Raster layer (world image)";
		case 5: return "Raster layer (grid)";
		default: return "Unknown layer";
		}
	}
	
	/**
	 * Codes outside 11 to 16 give "Unknown".
	 */
	static public String getDataTypeAsStr(int type){
		switch(type){
		case 11: return "Integer";
		case 12: return "Long";
		case 13: return "Double";
		case 14: return "String";
		case 15: return "Boolean";
		case 16: return "Date";
		default: return "Unknown";
		}
	}
	
	/*
	 * Returns min and max
	 */
	public static Double[] getMinMax(Double[] data){
		// Nulls are skipped; the result is null for null input, for no non-null values, or when
		// all values are equal. For example {3, null, 1, 5} gives {1, 5}.
		if(data==null) return null;
		Double min = null;
		Double max = null;
		for(int i=0; i<data.length; i++){
			Double val = data[i];
			if(val==null) continue;
			if(min==null && max==null){
				min = val;
				max = val;
			}
			else if(val<min) min = data[i];
			else if(val>max) max =data[i];
		}
		if(min==null || max==null) return null;
		else if (min>=max) return null;
		else{
			Double res[] = new Double[2];
			res[0] = min;
			res[1] = max;
			return res;
		}
	}
	
	/*
	 * Returns only one value - sum of all elements
	 */
	public static Double getSum(Double[] data){
		if(data==null) return null;
		// An empty or all-null array sums to 0.0, unlike getMean, which returns null for it.
		Double sum =0.0;
		for(int i=0; i<data.length; i++){
			Double val = data[i];
			if(val==null) continue;
			sum +=val;
		}
		return sum;
	}
	
	/*
	 * Returns only one value - mean of all non-null elements
	 */
	public static Double getMean(Double[] data){
		if(data==null) return null;
		int count = 0;
		Double mean =0.0;
		for(int i=0; i<data.length; i++){
			Double val = data[i];
			if(val==null) continue;
			mean +=val;
			count++;
		}
		if(count<=0) return null;
		return mean/count;
	}
	
	/*
	 * pow is usually either 2,3,4
	 * sample is true / false - sample sd or population sd
	 * Returns any single value
	 */
	public static Double getDev(Double[] data, double pow, boolean sample){
		if(data==null) return null;
		// This length check counts null slots too, while n below counts only non-null values.
		if(data.length<=2) return null;
		Double mean = Utils.getMean(data);
		if(mean==null) return null;
		int n=0;	
		Double mk = 0.0; // local sum
		for(int i=0; i<data.length; i++){
			Double val = data[i];
			if(val==null) continue;
			Double v = val - mean;
			mk +=Math.pow(v,pow);
			n++;
		}
		// The sample form needs two values, as it divides by n-1.
		if(n<=(sample ? 1 : 0)) return null;
		// With {1, 2, 3} and pow 2 the mean is 2 and mk is 2, giving 2/3 for the population form
		// and 1 for the sample form.
		if(sample) return mk/(n-1);
		else return mk/n;
	}
	
	public static Double getStdDev(Double[] data){
		// Population standard deviation; getStdDev2 below uses the sample divisor n-1 instead.
		Double dev=Utils.getDev(data, 2, false);
		if(dev==null) return null;
		return Math.sqrt(dev);
	}	
	
	public static Double getStdDev2(Double[] data){
		Double dev=Utils.getDev(data, 2, true);
		if(dev==null) return null;
		return Math.sqrt(dev);
	}	
	
	public static Double getMediane(Double[] data){
		if(data==null) return null;
		Vector<Double> vec = new Vector<Double>();
		for(int i=0; i<data.length; i++){
			Double v = data[i]; 
			if(v!=null) vec.add(data[i]);
		}
		Object[] d = vec.toArray();
		// At least three non-null values are needed; an odd count returns the middle one, so {5,
		// 1, 3} sorts to {1, 3, 5} and gives 3.
		if(d.length<=2) return null;
		Arrays.sort(d);
		// With an even count this is the mean of the two middle values. For example, {1,2,3,4}
		// gives 2.5.
		int index = (int)Math.floor(d.length/2);
		if(d.length%2==0) return ((Double)d[index-1]+(Double)d[index])/2;
		return (Double)d[index];
	}
	
	public static Double getSkeweness(Double[] data){
		Double m3 = Utils.getDev(data, 3, false);
		Double m2 = Utils.getDev(data, 2, false);
		if(m3==null ||  m2==null) return null;
		// A zero second moment means all values are equal, which would divide by zero.
		if(m2<=0) return null;
		// Population skewness: the third central moment over the second raised to the power 1.5.
		return m3/Math.pow(m2,3.0/2);
	}
	
	public static Double getKurtosis(Double[] data){
		Double m4 = Utils.getDev(data, 4, false);
		Double m2 = Utils.getDev(data, 2, false);
		if(m4==null ||  m2==null) return null;
		if(m2<=0) return null;
		// Subtracting 3 gives excess kurtosis, which is 0 for a normal distribution.
		return m4/Math.pow(m2,2) - 3;
	}
	
    
	public static Vector<String> getVecUnion(Vector<String> vec1, Vector<String> vec2){
		// Strings become map keys, so duplicates collapse to one entry and the result order
		// follows hash map iteration, not input order.
		HashMap<String, Integer> map = new HashMap<String, Integer>();
		if(vec1!=null){
			for(int i=0; i<vec1.size(); i++) map.put(vec1.get(i), i);
		}
		if(vec2!=null){
			for(int i=0; i<vec2.size(); i++) map.put(vec2.get(i), i);
		}
		Vector<String> res = new Vector<String>(map.keySet());
		return res;
	}
	
	static public Vector<String> convertStrToVec(String str){
		if(str==null || str.trim().length()<=0) return null;
		// Parts are not trimmed, and String.split drops trailing empty parts, so "a, b," gives "a"
		// and " b".
		String arr[] = str.split(",");
		Vector<String> vec = new Vector<String>();
		for(String s :arr) vec.addElement(s);
		return vec;
	}
	
	public static String getXmlFormattedText(String text){
		if(text==null || text.trim().length()<=0) return null;
		//check text for XML special symbols
				text = text.replaceAll("&", "&amp;");
				text = text.replaceAll("<", "&lt;");
				text = text.replaceAll(">", "&gt;");
				text = text.replaceAll("'", "&apos;");
				text = text.replaceAll("\"", "&quot;");
		return text;
	}
	
	public static String addExtensionToFileName(String fname, String ext){
		if(fname==null || fname.trim().length()<=0) return fname;
		if(ext==null || ext.trim().length()<=0) return fname;
		// The extension is compared case-insensitively: "map.SHP" with "shp" is returned
		// unchanged, while "map.tif" becomes "map.tif.shp".
		int index = fname.lastIndexOf('.');
		if(index == -1) return fname + '.' + ext;
		String ss = fname.substring(index+1);
		if(!ext.equalsIgnoreCase(ss)) return fname + '.' + ext;
		else return fname;
	}
	
	
	
	public static boolean isValidName(String name, boolean restrictDot, boolean restrictAmp, boolean restrictBlank, boolean restrictMath, boolean restrictSpec, boolean restrictBracket){
		if(name==null || name.trim().length()<=0) return false;
		// These characters are rejected regardless of the flags; each flag below adds a further
		// set.
		if(name.indexOf("<")!=-1) return false;
		if(name.indexOf(">")!=-1) return false;
		if(name.indexOf("'")!=-1) return false;
		if(name.indexOf("\"")!=-1) return false;
		if(name.indexOf("\\")!=-1) return false;
		if(name.indexOf("/")!=-1) return false;
		if(name.indexOf("|")!=-1) return false;
		if(name.indexOf("?")!=-1) return false;
		if(name.indexOf(":")!=-1) return false;
		if(name.indexOf(";")!=-1) return false;
		if(name.indexOf("*")!=-1) return false;
		if(name.indexOf(",")!=-1) return false;
		
		
		if(restrictDot && name.indexOf(".")!=-1) return false;
		if(restrictAmp && name.indexOf("&")!=-1) return false;
		if(restrictBlank && name.indexOf(" ")!=-1) return false;
		
		if(restrictMath){
			if(name.indexOf("+")!=-1) return false;
			if(name.indexOf("-")!=-1) return false;
			if(name.indexOf("=")!=-1) return false;
			if(name.indexOf("%")!=-1) return false;
		}
		
		if(restrictSpec){
			if(name.indexOf("~")!=-1) return false;
			if(name.indexOf("@")!=-1) return false;
			if(name.indexOf("^")!=-1) return false;
			if(name.indexOf("$")!=-1) return false;
			if(name.indexOf("#")!=-1) return false;
			if(name.indexOf("!")!=-1) return false;
		}
		
		if(restrictBracket){
			if(name.indexOf("(")!=-1) return false;
			if(name.indexOf(")")!=-1) return false;
			if(name.indexOf("[")!=-1) return false;
			if(name.indexOf("]")!=-1) return false;
		}

		return true;
	}
	
	
	/**
	 * Copies src file to destination path
	 */
	public static void copyFileTo(String source, String destination) throws Exception{
		File srcFile = new File(source);
		FileChannel in = null, out = null;
	    try {
	      in = new FileInputStream(srcFile).getChannel();
	      // The destination is treated as a directory; the copy keeps the source file's name.
	      File dstFile = new File(destination, srcFile.getName()); // to the directory
	      out = new FileOutputStream(dstFile).getChannel();
	      in.transferTo(0, in.size(), out);
	    } finally {
	      // Both channels are closed even when opening the output or the transfer throws.
	      if (in != null) in.close();
	      if (out != null) out.close();
	    }
	}
	
	
	public static boolean deleteFile(String fname) throws Exception{
		// Returns false instead of throwing when the file is absent or cannot be deleted.
		return (new File(fname)).delete();
	}
	
	
}
