package org.d2m2.app.etc;

import java.awt.Color;

/**
 * Utility class describes methods for {@link java.awt.Color} manipulations 
 */
public class Colorz {
 
	
	/**
	 * Parses the string and create new color object from #RGB format 
	 * @param color input string represents color in #RGB format
	 * @param defaultColor fallback color
	 * @return parsed color or defaultColor in case fail
	 */
	public static Color decodeColor(String color, Color defaultColor) {
		
	     // Unparsable input gives defaultColor, but a null string throws at length(), because only
	     // parse errors are caught.
	     String colorVal;
	     
	     if ( color.length() > 0 ) {
	     
	     colorVal = color.trim();
	     
	     // Text without a leading "#" is not parsed and falls through to defaultColor.
	     if ( colorVal.startsWith("#") ) {
	         colorVal = colorVal.substring(1); 

	         try {
	             // The hex digits are converted to a decimal string because Color.decode reads
	             // plain digits as decimal. "#00FF00" becomes 65280, which gives green. Digits
	             // above 7FFFFFFF, such as "#FFFFFFFF", fail parseInt and give defaultColor.
	             Integer ic = new Integer( Integer.parseInt(colorVal, 16) );
	             colorVal = ic.toString();
	             return Color.decode( colorVal.toLowerCase() );
	         } 
	         catch (Exception ex) {
	             return defaultColor;
	         }

	     }

	     }
	     
	     return defaultColor;
	     
	}
	
	/**
	 * Encode java RGB representation to #RGB string
	 * @param c input color
	 * @return RGB #RGB
	 */
	public static String encodeColor(Color c) {
		
	    // Subtracting the opaque-black value removes the 0xFF alpha byte of an opaque color.
	    // Leading zeros are not padded: red gives "#FF0000", blue gives "#FF" and black gives
	    // "#0". decodeColor still reads all of these.
	    int colorInt = c.getRGB() - Color.BLACK.getRGB();
	    String colorVal = "#" + Integer.toHexString(colorInt).toUpperCase();
	    
	    return colorVal;
	    
	}
	
	public static Color decodeColor(String color) {
		
		return decodeColor(color, Color.WHITE);
	}
        
        public static String getAsString(Color c) {
            
            // The components are written in the order red, green, blue, separated by "; ", the
            // order getAsColor reads.
            String result = String.valueOf(c.getRed()) +"; ";
            result += String.valueOf(c.getGreen()) +"; ";
            result += String.valueOf(c.getBlue());
            
            return result;
        }
	
        public static Color getAsColor(String colorStr) {
            
            // Needs at least three ";"-separated integers in 0..255, which are passed as red,
            // green, blue. Fewer pieces, non-numbers or values out of range throw.
            String trimmed = colorStr.trim();
            String[] pieces = trimmed.split(";");
            
            Color cl = new Color(Integer.valueOf(pieces[0].trim()), Integer.valueOf(pieces[1].trim()), Integer.valueOf(pieces[2].trim()) );
            
            return cl;
        }
        
        public static Color invertColor(Color invertMe) {
            
            int red = invertMe.getRed();
            int blue = invertMe.getBlue();
            int green = invertMe.getGreen();
            
            // Each channel becomes 255 minus itself, so (10, 200, 255) becomes (245, 55, 0). The
            // result is always opaque.
            red  = 255 - red;
            blue = 255 - blue;
            green = 255 - green;
            
            return new Color(red, green, blue);
         
     }
        
        /**
         * Matches with Color.equals, which includes alpha, and returns the first match or -1. A
         * null element throws.
         */
        public static int getIndex( Color[] arr, Color cl) {
            
            for (int i = 0; i < arr.length; i++) {
                
                if ( arr[i].equals(cl) )
                    return i;                                
            }
            
            return -1;
        }
        
        public static void pushToArray(Color[] arr, Color newEl) {
            
            // Shifts every element one place right and drops the last one, so [A, B, C] plus D
            // gives [D, A, B]. An empty array throws at arr[0].
            for (int i = arr.length-1; i > 0; i--) {
                
                arr[i]  = arr[i-1];                                
            }
                
            arr[0] = newEl;
        }
		
		
	/**
	* Returns a color mixed from color1 and color2 by weight
	* @param color1  first color
	* @param color2  second color
	* @param weightOfColor2 portion of the second color, from 0 to 1
	* @return new instance {@link java.awt.Color} mixed from the two colors.
	* If the weight is out of range {0..1}, then returns white
	*/
    public static Color getGradientColorByWeight (Color color1, Color color2, float weightOfColor2) {
		
        int red = Color.WHITE.getRed();
        int green = Color.WHITE.getGreen();
        int blue = Color.WHITE.getBlue();   
        Color result = new Color(red, green, blue);

        // NaN fails this check and also yields white.
        if ( weightOfColor2 >= 0 && weightOfColor2 <=1 ) {
		
            // Channels are truncated, not rounded. Black and white at weight 0.5 give 127.5, which
            // becomes 127. Weight 0 gives color1 and weight 1 gives color2. Alpha is not carried
            // over.
            red = (int) ( color2.getRed() * weightOfColor2 + color1.getRed() * (1 - weightOfColor2) );	
            green = (int) ( color2.getGreen() * weightOfColor2 + color1.getGreen() * (1 - weightOfColor2) );	
            blue = (int) ( color2.getBlue() * weightOfColor2 + color1.getBlue() * (1 - weightOfColor2) );
			
            result = new Color(red, green, blue);
        }
		
        return result;
    }
}
