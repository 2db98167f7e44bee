/*
 * Pairs color resources with name string resources by position. Colors and ColorNames both hold
 * ten entries, and entry i of one is used alongside entry i of the other. getByIndexRotator folds
 * an index into that range of ten.
 */
package pl.com.fenvovex.fhome.db.manager;

import pl.com.fenvovex.fhome.db.R;

public class ConnectionColor {
    public final static int[] Colors = new int[]{
            R.color.green,
            R.color.orange,
            R.color.dark_red,
            R.color.dark_pink,
            R.color.light_green,
            R.color.purple,
            R.color.light_grey,
            R.color.dark_blue,
            R.color.mint_green,
            R.color.medium_grey};

    public final static int[] ColorNames = new int[]{
            R.string.colorGreen,
            R.string.colorOrange,
            R.string.colorRed,
            R.string.colorPink,
            R.string.colorYellow,
            R.string.colorPurple,
            R.string.colorWhite,
            R.string.colorViolet,
            R.string.colorMint,
            R.string.colorGray};

    public static int getByIndexRotator(int index){
        // index / Colors.length is integer division, so floor changes nothing. The result is index
        // minus whole multiples of 10; for example, index 23 gives 23 - 2*10 = 3.
        return (int) (index - (Math.floor(index / Colors.length) * Colors.length));
    }
}
