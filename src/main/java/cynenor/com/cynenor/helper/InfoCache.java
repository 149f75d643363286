/*
 * Keeps process-wide app state in one lazily created instance: plain settings fields behind
 * accessors, a map from dn to display name, a list of check entries, and a business list stored in
 * SharedPreferences as JSON. Check entries are set by the caller, can have their dn filled from
 * DnRecordManager by mobile, and are then searched by dn or by mobile. The business list is read
 * from storage once, when the instance is built, and each add, update or delete writes the whole
 * list back. Only creation of the instance is synchronized.
 */
package cynenor.com.cynenor.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import cynenor.com.cynenor.App;
import cynenor.com.cynenor.AppUtils;
import cynenor.com.cynenor.bean.BusinessInfo;
import cynenor.com.cynenor.bean.CheckInfo;
import cynenor.com.cynenor.bean.UserInfo;
import cynenor.com.cynenor.storage.DnRecordManager;

import java.util.ArrayList;
import java.util.HashMap;

import us.talnevel.sdk.Common;

public class InfoCache {
    /**
     * Marked volatile so the double-checked locking in getInstance never hands another thread a
     * partly built instance.
     */
    private static volatile InfoCache instance = null;

    private String versionName;
    private String downloadLink;
    private Common.MediaType mediaType;
    private int contactOrder = 0;
    private String sessionKey;
    private String dest;
    private boolean forceUpgrade;

    /**
     * Field initializers run inside the constructor, so storage is read once per instance; if
     * App.getContext() is still null at that moment the list simply starts empty.
     */
    private ArrayList<BusinessInfo> businessList=loadBusinessList();

    /**
     * Filled only by loadUserNames; keys are dn values and values are the names from
     * AppUtils.getDisplayName.
     */
    private HashMap<String, String> dnNameMap = new HashMap<>();
    private ArrayList<CheckInfo> checkList = new ArrayList<>();

    /**
     * Checks once without the lock for speed and again inside it, so two threads racing on the
     * first call still build only one instance.
     */
    public static InfoCache getInstance() {
        if (instance == null) {
            synchronized (InfoCache.class) {
                if (instance == null) {
                    instance = new InfoCache();
                }
            }
        }
        return instance;
    }

    public Common.MediaType getMediaType() {
        return mediaType;
    }

    public void setMediaType(Common.MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public String getDownloadLink() {
        return downloadLink;
    }

    public void setDownloadLink(String downloadLink) {
        this.downloadLink = downloadLink;
    }

    public int getContactOrder() {
        return contactOrder;
    }

    public void setContactOrder(int contactOrder) {
        this.contactOrder = contactOrder;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public String getDest() {
        return dest;
    }

    public void setDest(String dest) {
        this.dest = dest;
    }

    public boolean isForceUpgrade() {
        return forceUpgrade;
    }

    public void setForceUpgrade(boolean forceUpgrade) {
        this.forceUpgrade = forceUpgrade;
    }

    /**
     * Falls back to the dn itself when no non-empty name is mapped; with a map of {"1001": "Ann"},
     * "1001" gives "Ann" and "1002" gives "1002".
     */
    public String getDisplayName(String dn) {
        String displayName = "";
        if (dnNameMap.size() > 0) {
            displayName = dnNameMap.get(dn);
        }
        if (!TextUtils.isEmpty(displayName)) {
            return displayName;
        }
        return dn;
    }

    /**
     * True only when a non-empty name is mapped, which matches the cases where getDisplayName does
     * not fall back to the dn.
     */
    public boolean hasDisplayName(String dn) {
        String displayName = "";
        if (dnNameMap.size() > 0) {
            displayName = dnNameMap.get(dn);
        }
        return !TextUtils.isEmpty(displayName);
    }

    /**
     * The map is cleared first, so a null or empty list leaves no names at all; for a repeated dn
     * the later user in the list wins.
     */
    public void loadUserNames(ArrayList<UserInfo> list) {
        dnNameMap.clear();
        if (list == null || list.isEmpty()) {
            return;
        }
        for (UserInfo u : list) {
            dnNameMap.put(u.getDn(), AppUtils.getDisplayName(u));
        }
    }

    /**
     * Returns the name of the first entry whose dn matches, or "" when none does; dn must not be
     * null once the list has entries.
     */
    public String getCheckName(String dn) {
        if (checkList.size() > 0) {
            for (CheckInfo checkInfo : checkList) {
                if (dn.equals(checkInfo.getDn())) {
                    return checkInfo.getName();
                }
            }
        }
        return "";
    }

    /**
     * Returns the first matching entry's name and the number of further matches; three matches
     * give {firstName, "2"}, and no match gives {"", "-1"}.
     */
    public String[] findByMobile(String mobile) {
        String name = "";
        int count = 0;
        for (CheckInfo checkInfo : checkList) {
            if (mobile.equals(checkInfo.getMobile())) {
                count++;
                if (count <= 1) {
                    name = checkInfo.getName();
                }
            }
        }
        String[] result = {name, "" + (count - 1)};
        return result;
    }

    /**
     * Keeps the caller's list object itself, so later changes the caller makes to it show up here.
     */
    public void setCheckList(ArrayList<CheckInfo> checkList) {
        this.checkList = checkList;
    }

    public ArrayList<CheckInfo> getCheckList() {
        return checkList;
    }

    /**
     * Overwrites an entry's dn only when DnRecordManager has a non-empty record for its mobile;
     * entries without one keep their current dn, so getCheckName sees resolved dns only after this
     * runs.
     */
    public void resolveCheckDns() {
        for (CheckInfo item : checkList) {
            String dn = DnRecordManager.getInstance().getRecord(item.getMobile());
            if (dn != null && !"".equals(dn)) {
                item.setDn(dn);
            }
        }
    }

    /**
     * An entry whose link already matches is left as it is and nothing is written; only a new link
     * is appended and saved.
     */
    public void addBusiness(BusinessInfo business){
        int index=indexOfBusiness(business);
        if (index==-1){
            businessList.add(business);
            saveBusinessList(businessList);
        }
    }

    /**
     * The list is saved even when no entry matches, in which case the stored data is simply
     * rewritten unchanged.
     */
    public void updateBusinessContent(BusinessInfo business,String newContent){
        int index=indexOfBusiness(business);
        if(index>-1){
            businessList.get(index).setContent(newContent);
        }
        saveBusinessList(businessList);
    }

    /**
     * Changes only the in-memory list; deleteBusiness pairs it with the save.
     */
    private void removeBusiness(BusinessInfo business) {
        int index = indexOfBusiness(business);
        if (index > -1) {
            businessList.remove(index);
        }
    }

    public void deleteBusiness(BusinessInfo business){
        removeBusiness(business);
        saveBusinessList(businessList);
    }

    /**
     * Hands out the live list; changes made through it are stored only on the next add, update or
     * delete.
     */
    public ArrayList<BusinessInfo> getBusinessList(){
        return businessList;
    }

    /**
     * Links are compared ignoring case, so "Abc" and "ABC" count as the same business; returns -1
     * when none match.
     */
    private int indexOfBusiness(BusinessInfo business){
        for (int i = 0; i <businessList.size() ; i++) {
            if (businessList.get(i).getLink().equalsIgnoreCase(business.getLink())){
                return i;
            }
        }
        return -1;
    }

    /**
     * Serializes the whole list under one key; apply() writes in the background, and nothing is
     * written while App.getContext() is null.
     */
    private void saveBusinessList(ArrayList<BusinessInfo> businessList){
        Context context= App.getContext();
        if (context!=null) {
            SharedPreferences sharedPreferences=context.getSharedPreferences("SHAREDNAME",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor=sharedPreferences.edit();
            Gson gson=new Gson();
            String json=gson.toJson(businessList);
            editor.putString("BUSINESS_INFO",json);
            editor.apply();
        }
    }

    /**
     * A missing key reads as "", which keeps the empty list rather than parsing.
     */
    private ArrayList<BusinessInfo> loadBusinessList(){
        ArrayList<BusinessInfo> list=new ArrayList<>();
        Context context = App.getContext();
        if (context!=null){
            SharedPreferences sharedPreferences=context.getSharedPreferences("SHAREDNAME",Context.MODE_PRIVATE);
            String businessInfo=sharedPreferences.getString("BUSINESS_INFO","");
            if (!businessInfo.equals("")){
                list= new Gson().fromJson(businessInfo, new TypeToken<ArrayList<BusinessInfo>>() {}.getType());
            }
        }
        return list;
    }
}
