package com.beldalor.tubio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * One bookmark: its title, its page URL, and the base names of its thumbnail and icon, kept as
 * "<name>.png" in the app's private files. Loaded images are kept for the next call.
 */
public class ThumbnailEntry
{
	private final String title;
	private final String bitmapFileName;
	private final String iconFileName;
	private final String url;
	private Bitmap bitmap;
	private Bitmap icon;

	public ThumbnailEntry(String title, String bitmapFileName, String iconFileName, String url)
	{
		this.title = title;
		this.bitmapFileName = bitmapFileName;
		this.iconFileName = iconFileName;
		this.url = url;
	}

	/**
	 * Saves each non-null image under a new random name.
	 */
	public ThumbnailEntry(String title, Bitmap bitmap, Bitmap icon, String url)
	{
		this(title, save(bitmap), save(icon), url);
		this.bitmap = bitmap;
		this.icon = icon;
	}

	private static String save(Bitmap image)
	{
		if (image == null)
		{
			return null;
		}
		String name = UUID.randomUUID().toString();
		try (OutputStream out = BrowserActivity.instance().openFileOutput(name + ".png", Context.MODE_PRIVATE))
		{
			image.compress(Bitmap.CompressFormat.PNG, 100, out);
			return name;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	public String getTitle()
	{
		return title;
	}

	public String getBitmapFileName()
	{
		return bitmapFileName;
	}

	public String getIconFileName()
	{
		return iconFileName;
	}

	public String getUrl()
	{
		return url;
	}

	/**
	 * Null when the name is null or the file does not decode.
	 */
	public Bitmap loadBitmap(String name, boolean isIcon)
	{
		Bitmap loaded = isIcon ? icon : bitmap;
		if (loaded != null || name == null)
		{
			return loaded;
		}
		try (InputStream in = BrowserActivity.instance().openFileInput(name + ".png"))
		{
			loaded = BitmapFactory.decodeStream(in);
		}
		catch (Exception e)
		{
			return null;
		}
		if (isIcon)
		{
			icon = loaded;
		}
		else
		{
			bitmap = loaded;
		}
		return loaded;
	}
}
