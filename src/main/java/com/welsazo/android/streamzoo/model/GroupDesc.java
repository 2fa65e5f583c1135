/*
 * Wraps a group's JSON object, held in the inherited json field, and reads each attribute from it
 * on demand through org.json opt getters, so a missing key gives an empty string, zero or false
 * instead of an exception. The setters write into the same object and then call save(). Identity
 * rests on the groupKey string: isSameAs and matchesJson compare keys, and fromJson refuses JSON
 * without one. Membership checks look only at the first character of groupRelStatus. Parceling
 * writes the JSON text, and reading it back rebuilds the object through fromJson.
 */
package com.welsazo.android.streamzoo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.welsazo.android.api.Logger;
import com.welsazo.android.common.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupDesc extends GroupParser implements Parcelable {
    public GroupDesc(JSONObject json) {
        super(json);
    }

    @Override
    public boolean isSameAs(Object object) {
        // Two descriptors match when their groupKey strings are equal, whatever their other fields
        // hold; null or any other type gives false.
        return (object != null && object instanceof GroupDesc) ?
                ((GroupDesc)object).getGroupKey().equals(getGroupKey()) : false;
    }

    @Override
    public boolean matchesJson(JSONObject groupJson) {
        // The raw JSON is wrapped only so that the key comparison in isSameAs can be reused.
        return groupJson == null ? false : isSameAs(new GroupDesc(groupJson));
    }

	public String getGroupKey() {
		return json.optString("groupKey","");
	}

    public String getName() {
        return json.optString("name");
    }

    public String getDescription() {
        return json.optString("description");
    }

    public String getCoverPhotoUrl() {
        return json.optString("coverPhotoUrl");
    }

    public int getNumMembers() {
        return json.optInt("numMembers");
    }

    public String getProfilePhotoUrl() {
        return json.optString("profilePhotoUrl");
    }

	public String getPrivacy() {
		return json.optString("privacy");
	}

	public boolean isPublic() {
		// The comparison ignores case, so "g" and "G" both count; any other privacy value, or
		// none, makes both isPublic and isPrivate false.
		return "G".equalsIgnoreCase(getPrivacy());
	}

	public boolean isPrivate() {
		return "P".equalsIgnoreCase(getPrivacy());
	}

    public boolean isLimited() {
        // True for a private group, and also for any group whose JSON grants upload rights.
        return isPrivate() || canUpload() ;
    }

    
	public JSONArray getSampleMemberPhotos() {
		return json.optJSONArray("sampleMemberPhotos");
	}
	
	public boolean canInvite() {
		return json.optBoolean("canInvite");
	}

    public boolean canMessage() {
    	return json.optBoolean("canMessage");
    }
    
    public boolean canLeave() {
    	return json.optBoolean("canLeave");
    }

    public boolean canUpload() {
    	return json.optBoolean("canUpload");
    }
    
    public boolean canDelete() {
    	return json.optBoolean("canDelete");
    }

	public boolean canEdit() {
		return json.optBoolean("canEdit");
	}
    
    public int getNumUnseenItems() {
    	return json.optInt("numUnseenItems");
    }
    
    public void setNumUnseenItems(int numUnseenItems) {
    	// Negative counts are dropped without a write; zero and above are stored and then saved. A
    	// failed put skips save().
    	if (numUnseenItems > -1) {
	    	try {
				json.put("numUnseenItems",numUnseenItems);
				save();
			} catch (JSONException e) {
				// ignore
			}
    	}
    }
    
    public String getInvitationKey() {
    	return json.optString("invitationKey");
    }
    
    private UserDesc userCache = null;
    private UserDesc inviterCache = null;
    /**
     * The inviter is parsed once and the parsed object is reused on later calls; while the key is
     * absent, each call looks again and returns null.
     */
    public UserDesc getInviter() {
    	if (null == inviterCache) {
	    	JSONObject json = this.json.optJSONObject("inviter");
	    	if (json != null) {
	    		inviterCache = UserDesc.fromJson(json);
	    	}
    	}
    	return inviterCache;
    }

    public static GroupDesc fromJson(JSONObject gjson) {
        // Returns null for null input or when groupKey is absent, so callers must check the result
        // before using it.
        return gjson != null && gjson.optString("groupKey",null) != null ? new GroupDesc(gjson) : null;
    }
    
    public String getGroupRelStatus() {
    	return json.optString("groupRelStatus",null);
    }
    public void setGroupRelStatus(String status) {
    	try {
        	json.put("groupRelStatus",status);
			save();
		} catch (Exception e) {
			// ignore 
		}
    }
    // compares the first character of the relationship status with the given code
    private boolean hasRelStatusCode(Character code) {
    	boolean result=false;
    	String status = getGroupRelStatus();
    	// A null or blank status gives false for every code; otherwise only the first character is
    	// compared, and the rest of the status is ignored.
    	if (!StringUtil.isBlank(status)) {
    		result = code.equals(Character.valueOf(status.charAt(0)));
    	}
    	return result;
    }
    public boolean isMember() {
    	return hasRelStatusCode(UserDesc.REL_STATUS_MEMBER);
    }
    public boolean isInvited() {
    	return hasRelStatusCode(UserDesc.REL_STATUS_INVITED);
    }
    public boolean isRequested() {
    	return hasRelStatusCode(UserDesc.REL_STATUS_REQUESTED);
    }
    public boolean isBlocked() {
    	return hasRelStatusCode(UserDesc.REL_STATUS_BLOCKED);
    }

    
    public boolean isNotificationsEnabled() {
    	// With no settings object, notifications count as on; with settings present but no
    	// notifications key, optBoolean gives false.
    	boolean result = true;
    	JSONObject settings = json.optJSONObject("settings");
    	if (settings != null) {
    		result = settings.optBoolean("notifications");
    	}
    	return result;
    }

    public void setNotificationsEnabled(boolean value) {
    	try {
    		JSONObject settings = json.optJSONObject("settings");
    		if (settings == null) {
    			settings = new JSONObject();
    		}
        	settings.put("notifications",value);
        	// Putting settings back is what attaches a newly created object; an existing one is
        	// the same instance and has already been changed.
        	json.put("settings", settings);
    		save();
		} catch (Exception e) {
			// ignore
		}
    }

    
	public static final Parcelable.Creator<GroupDesc> CREATOR = new Parcelable.Creator<GroupDesc>() {
		public GroupDesc createFromParcel(Parcel in) {
			return readFromParcel(in);
		} 
		public GroupDesc[] newArray(int size) {
			return newArrayOf(size);
		}
		
		private GroupDesc readFromParcel(Parcel in) {
			JSONObject json;
			try {
				json = new JSONObject(in.readString());
			} catch (JSONException e) {
				Logger.logError(e.getMessage());
				return null;
			}
			return GroupDesc.fromJson(json);
		}

		private GroupDesc[] newArrayOf(int size) {
			return new GroupDesc[size];
		}
	};
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes the JSON text only when json is set; createFromParcel reads exactly one string
		// back.
		if (json != null) {
			dest.writeString(json.toString());
		}
	}

}
