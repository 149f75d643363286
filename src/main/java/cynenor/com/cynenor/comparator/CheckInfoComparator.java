/*
 * Orders CheckInfo items by their sort letters in String order, and places entries whose letters
 * are "#" after all others.
 */
package cynenor.com.cynenor.comparator;

import cynenor.com.cynenor.bean.CheckInfo;

import java.util.Comparator;

public class CheckInfoComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        CheckInfo a = (CheckInfo) o1;
        CheckInfo b = (CheckInfo) o2;
        return compareSortLetters(a, b);
    }

    public int compareSortLetters(CheckInfo o1, CheckInfo o2){
        // The "#" check on o2 comes first, and two "#" entries are equal.
        if (o2.getSortLetters().equals("#")) {
            return o1.getSortLetters().equals("#") ? 0 : -1;
        } else if (o1.getSortLetters().equals("#")) {
            return 1;
        } else {
            // String order is case-sensitive, so "A" sorts before both "B" and "a". getSortLetters
            // must not return null on either side, because equals and compareTo are called on both
            // values.
            return o1.getSortLetters().compareTo(o2.getSortLetters());
        }
    }
}
