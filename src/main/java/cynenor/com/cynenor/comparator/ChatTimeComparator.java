/*
 * Orders ConversationInfo items by chat time, newest first: a larger getChatTime value returns -1
 * and so sorts ahead of a smaller one. Two equal times compare as 0, and so does a null on either
 * side. Both arguments are cast, so any element that is not a ConversationInfo throws
 * ClassCastException.
 */
package cynenor.com.cynenor.comparator;

import cynenor.com.cynenor.bean.ConversationInfo;

import java.util.Comparator;

public class ChatTimeComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        ConversationInfo a = (ConversationInfo) o1;
        ConversationInfo b = (ConversationInfo) o2;
        return compareChatTime(a, b);
    }

    public int compareChatTime(ConversationInfo o1, ConversationInfo o2){
        if (o1 == null || o2 == null) {
            return 0;
        }

        long o1Time = o1.getChatTime();
        long o2Time = o2.getChatTime();
        if(o1Time == o2Time){
            if(o1Time > o2Time){
                return 1;
            }else{
                return 0;
            }
        }
        if(o1Time > o2Time) {
            return -1;
        }else{
            return 1;
        }
    }
}
