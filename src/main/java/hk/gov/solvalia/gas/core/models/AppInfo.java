/*
 * Carries one app listing's details in public mutable fields and moves them between Android
 * components as a Parcelable. CREATOR rebuilds an instance through the Parcel constructor, which
 * reads fields in exactly the order writeToParcel writes them. The copy constructor duplicates
 * another instance and gives it its own category list.
 */
package hk.gov.solvalia.gas.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class AppInfo implements Parcelable {
    /**
     * Parcelable requires this static CREATOR; newArray only allocates an array of nulls of the
     * requested size.
     */
    public static final Creator<AppInfo> CREATOR = new Creator<AppInfo>() {
        public AppInfo createFromParcel(Parcel in) {
            return new AppInfo(in);
        }

        public AppInfo[] newArray(int size) {
            return new AppInfo[size];
        }
    };
    public String appId = null;
    public String title = null;
    public String iconUrl = null;
    public float stars = 0f;
    public String categoryId = null;
    public String categoryName = null;
    public String deptId = null;
    public String dept = null;
    public int isRecommend = -1;
    public int isNew = -1;
    public ArrayList<String> categories = null;
    public String summary = null;
    public String appUrl = null;
    public String detail = null;

    public AppInfo() {
    }

    /**
     * Parcel data is positional, so any field added or reordered here must be changed the same way
     * in writeToParcel.
     */
    public AppInfo(Parcel in) {
        appId = in.readString();
        title = in.readString();
        iconUrl = in.readString();
        categoryId = in.readString();
        categoryName = in.readString();
        deptId = in.readString();
        dept = in.readString();
        isRecommend = in.readInt();
        isNew = in.readInt();
        // The list is created before reading, so categories is never null after unparcelling.
        categories = new ArrayList<>();
        in.readStringList(categories);
        summary = in.readString();
        appUrl = in.readString();
        detail = in.readString();
    }

    public AppInfo(AppInfo source) {
        // A null source leaves every field at its default instead of throwing.
        if (source != null) {
            appId = source.appId;
            title = source.title;
            iconUrl = source.iconUrl;
            stars = source.stars;
            categoryId = source.categoryId;
            categoryName = source.categoryName;
            deptId = source.deptId;
            dept = source.dept;
            isRecommend = source.isRecommend;
            isNew = source.isNew;
            summary = source.summary;
            appUrl = source.appUrl;
            detail = source.detail;
            // The list is copied, so adding or removing categories on one instance does not affect
            // the other.
            if (source.categories != null) {
                categories = new ArrayList<>();
                categories.addAll(source.categories);
            }
        }
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Leaves out summary, detail and categories.
     */
    public String toString() {
        return "appId = " + appId + "\ttitle = " + title + "\ticonUrl = " + iconUrl + "\tstars = " + stars + "\tcategory_id = " + categoryId + "\tcategory_name = " + categoryName + "\tdept_id = " + deptId + "\tdept = " + dept + "\tisRecommend = " + isRecommend + "\tisNew = " + isNew + "\tappUrl = " + appUrl;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(appId);
        dest.writeString(title);
        dest.writeString(iconUrl);
        dest.writeString(categoryId);
        dest.writeString(categoryName);
        dest.writeString(deptId);
        dest.writeString(dept);
        dest.writeInt(isRecommend);
        dest.writeInt(isNew);
        // Writing also replaces a null categories list on this very object with an empty one.
        if (categories == null) {
            categories = new ArrayList<>();
        }
        dest.writeStringList(categories);
        dest.writeString(summary);
        dest.writeString(appUrl);
        dest.writeString(detail);
    }
}
