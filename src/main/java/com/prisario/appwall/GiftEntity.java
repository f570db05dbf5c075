/*
 * A Parcelable record of a promoted app: four strings and a clicked flag, written to and read back
 * from a Parcel in one fixed order. Equality and hashing use only packageName, so two entities
 * with the same package but different titles count as one in sets and maps.
 */
package com.prisario.appwall;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the gift wall's promoted app (the cross-promotion service is not rebuilt): a plain
 * data class; no gifts are ever made.
 */
public class GiftEntity implements Parcelable
{
	private String title;
	private String iconUrl;
	private String description;
	private String packageName;
	/**
	 * Carried through the parcel as an int, 1 for true and 0 for false.
	 */
	private boolean clicked;

	public GiftEntity(String title, String iconUrl, String description, String packageName)
	{
		this.title = title;
		this.iconUrl = iconUrl;
		this.description = description;
		this.packageName = packageName;
	}

	protected GiftEntity(Parcel in)
	{
		title = in.readString();
		iconUrl = in.readString();
		description = in.readString();
		packageName = in.readString();
		// Read order must match writeToParcel exactly, four strings then the int; reordering
		// either side scrambles the fields.
		clicked = in.readInt() != 0;
	}

	public static final Creator<GiftEntity> CREATOR = new Creator<GiftEntity>()
	{
		@Override
		public GiftEntity createFromParcel(Parcel in)
		{
			return new GiftEntity(in);
		}

		@Override
		public GiftEntity[] newArray(int size)
		{
			return new GiftEntity[size];
		}
	};

	public String getTitle()
	{
		return title;
	}

	public String getIconUrl()
	{
		return iconUrl;
	}

	public String getDescription()
	{
		return description;
	}

	public String getPackageName()
	{
		return packageName;
	}

	public void setClicked(boolean clicked)
	{
		this.clicked = clicked;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (!(o instanceof GiftEntity))
		{
			return false;
		}
		String other = ((GiftEntity) o).packageName;
		// Two entities whose packageName is null compare equal.
		return packageName == null ? other == null : packageName.equals(other);
	}

	@Override
	public int hashCode()
	{
		return packageName == null ? 0 : packageName.hashCode();
	}

	@Override
	public int describeContents()
	{
		// 0 because no file descriptors are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(title);
		dest.writeString(iconUrl);
		dest.writeString(description);
		dest.writeString(packageName);
		dest.writeInt(clicked ? 1 : 0);
	}
}
