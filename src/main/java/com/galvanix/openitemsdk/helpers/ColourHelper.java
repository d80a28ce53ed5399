package com.galvanix.openitemsdk.helpers;

import android.graphics.Color;

import com.annimon.stream.Stream;
import com.galvanix.openitemsdk.helpers.communication.IDisplayItem;
import com.galvanix.openitemsdk.repositories.LookupItemRepository;
import com.galvanix.openitemsdk.utils.Crashlytics;

public class ColourHelper {
   public static int getLookupColour(String lookupCode, String lookupMajorCode){
      // "#FFFFFF" is used only when the lookup returns no items. A null or empty description
      // returns white below.
      String colour = Stream.of(LookupItemRepository.LookUpAssetMajorColour(lookupCode, lookupMajorCode)).map(IDisplayItem::_description).findFirst().orElse("#FFFFFF");

      if(!StringHelper.isNullOrEmpty(colour)) {
         if (!colour.contains("#")) {
            // A value without "#" gets one added, e.g. "FF0000" -> "#FF0000".
            colour = "#".concat(colour);
         }
         return convertHexToColor(colour.trim());
      }else
         return Color.WHITE; //Default colour
   }

    public static int convertHexToColor(String hex) {
        try {
            // Only the 7-character #RRGGBB form is parsed. #AARRGGBB, short forms and parse errors
            // all give white.
            if (hex != null && hex.length() == 7)
                return Color.parseColor(hex);
        } catch (Exception e){
            Crashlytics.getInstance().recordException(e);
        }

        return Color.WHITE;
    }

    /**
     * Builds a string from the decimal values of the hash's three low bytes, then reads its first
     * six digits as hex, padded with zeros when there are fewer. Example: "abc" hashes to 96354,
     * bytes 98, 120, 1 -> "981201" -> #981201; "" gives "000" -> #000000.
     */
    public static int guessColourFromString(String value) {
        int hash = 0;
        for (int i = 0; i < value.length(); i++) {
            hash = 31 * hash + value.charAt(i);
        }
        StringBuilder col = new StringBuilder("");
        for (int i = 0; i < 3; i++) {
            int shift = i * 8;
            int hashByte = hash >> shift & 0xFF;
            col.append(hashByte);
        }
        col.append("000000");
        String colour = "#" + col.substring(0, 6);
        return Color.parseColor(colour);
    }
}
