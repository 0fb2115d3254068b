package com.beldalor.tubio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.JsonReader;
import android.util.JsonWriter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldalor.util.SectionedListAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows bookmarks grouped into named sections and keeps them in bookmarks.json. An item position
 * is a flat index running through all sections in order.
 */
public class BookmarkAdapter extends SectionedListAdapter implements View.OnClickListener, View.OnLongClickListener
{
	public BookmarkAdapter(Activity activity, LayoutInflater layoutInflater, int viewId, int titleViewId, int headerTextViewId, int headerViewId)
	{
		super(layoutInflater, viewId, titleViewId, headerTextViewId, headerViewId);
		
		this.activity = activity;
		
		// A file saved in app storage wins. The bundled asset of the same name is read only when
		// no saved file opens.
		InputStream inputStream = null;
		try
		{
			inputStream = BrowserActivity.instance().openFileInput(fileName);
		} catch (IOException ignore)
		{
		}
		
		try
		{
			if (inputStream == null)
			{
				inputStream = BrowserActivity.instance().getAssets().open(fileName);
			}
			
			// A parse failure is swallowed, so the lists keep whatever was read before it.
			readStream(inputStream);
		} catch (IOException ignore)
		{
		}
		
		if (inputStream != null)
		{
			try
			{
				inputStream.close();
			} catch (Exception ignore)
			{
			}
		}
	}

	/**
	 * These are parallel lists: sectionNames.get(i) names sections.get(i), so both must grow and
	 * shrink together. These initializers run before the constructor body, so the lists exist when
	 * it reads.
	 */
	private List sectionNames = new ArrayList();
	private List sections = new ArrayList();

	private Activity activity; 
	private final String fileName = "bookmarks.json";
	
	/**
	 * Assumes sectionNames has at least as many entries as sections.
	 */
	private void writeSections(JsonWriter jsonWriter) throws IOException
	{
		jsonWriter.beginArray();
		
		int i = 0;
		for (Object s : sections)
		{
			ArrayList section = (ArrayList)s;
			jsonWriter.beginObject();
			jsonWriter.name("section_name").value((String)sectionNames.get(i));
			jsonWriter.name("bookmarks");
			jsonWriter.beginArray();
			for (Object t : section)
			{
				writeEntry(jsonWriter, (ThumbnailEntry)t);
			}
			jsonWriter.endArray();
			jsonWriter.endObject();
			i++;
		}
		
		jsonWriter.endArray();
	}
	
	/**
	 * Maps a flat position to a section by subtracting each section's size. With sections of 3 and
	 * 2 items, position 4 becomes index 1 of the second section. A section left empty is dropped
	 * along with its name, and the change is saved.
	 */
	private void removeBookmark(int position)
	{
		if (sections == null)
		{
			return;
		}
		
		for (int i = 0; i < sections.size(); i++)
		{
			if (position < ((ArrayList)sections.get(i)).size())
			{
				((ArrayList)sections.get(i)).remove(position);
				if (((ArrayList)sections.get(i)).size() <= 0)
				{
					sections.remove(i);
					sectionNames.remove(i);
				}
				notifyDataSetChanged();
				saveBookmarks();
				return;
			}
			else
			{
				position -= ((ArrayList)sections.get(i)).size();
			}
		}
	}
	
	/**
	 * Takes the base name only, because ".png" is appended here. Failures are printed, not thrown.
	 */
	private void deleteFiles(String fileName)
	{
		try
		{
			if (fileName != null)  BrowserActivity.instance().deleteFile(fileName + ".png");
		} catch (Exception ignore)
		{
			ignore.printStackTrace();
		}
	}
	
	private void readStream(InputStream inputStream) throws IOException
	{
		JsonReader jsonReader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
		readSections(jsonReader);
		jsonReader.close();
	}
	
	private ThumbnailEntry entryAt(View view)
	{
		return (ThumbnailEntry) getItem(positionOf(view));
	}
	
	// does not check bounds
	private int positionOf(View view)
	{
		// The number comes from the hidden view filled in by bindItemView. Non-numeric text throws
		// NumberFormatException.
		TextView positionView = view.findViewById(R.id.positionView);
		String position = positionView.getText().toString();
		return Integer.parseInt(position);
	}

	/**
	 * A value that is not a string, such as JSON null, is skipped and returned as null, so the
	 * rest of the object still parses.
	 */
	private String readStringOrNull(JsonReader jsonReader) throws IOException
	{
		String string;
		
		try
		{
			string = jsonReader.nextString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			string = null;
			jsonReader.skipValue();
		}
		
		return string;
	}
	
	/**
	 * Missing keys stay null and unknown keys are skipped.
	 */
	private ThumbnailEntry readEntry(JsonReader jsonReader) throws IOException
	{
		String title = null;
		String bitmapFileName = null;
		String iconFileName = null;
		String homeUrl = null;
		
		jsonReader.beginObject();
		while (jsonReader.hasNext())
		{
			String name = jsonReader.nextName();
			if (name.equals("title"))
			{
				title = readStringOrNull(jsonReader);
			}
			else if (name.equals("image_name"))
			{
				bitmapFileName = readStringOrNull(jsonReader);
			}
			else if (name.equals("icon_name"))
			{
				iconFileName = readStringOrNull(jsonReader);
			}
			else if (name.equals("home_url"))
			{
				homeUrl = readStringOrNull(jsonReader);
			}
			else
			{
				jsonReader.skipValue();
			}
		}
		jsonReader.endObject();
		return new ThumbnailEntry(title, bitmapFileName, iconFileName, homeUrl);
	}
	
	/**
	 * Overwrites the whole file in private mode. Errors are only printed.
	 */
	private void saveBookmarks()
	{
		try
		{
			OutputStream outputStream = BrowserActivity.instance().openFileOutput(fileName, Context.MODE_PRIVATE); 
			writeTo(outputStream);
			outputStream.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void writeTo(OutputStream outputStream) throws IOException
	{
		JsonWriter jsonWriter = new JsonWriter(new OutputStreamWriter(outputStream, "UTF-8"));
		jsonWriter.setIndent("  ");
		writeSections(jsonWriter);
		jsonWriter.close();
	}
	
	/**
	 * These keys must match the ones readEntry looks for. The title comes from getTitle and home_url
	 * from getUrl.
	 */
	private void writeEntry(JsonWriter jsonWriter, ThumbnailEntry entry) throws IOException
	{
		jsonWriter.beginObject();
		jsonWriter.name("title").value(entry.getTitle());
		jsonWriter.name("image_name").value(entry.getBitmapFileName());
		jsonWriter.name("icon_name").value(entry.getIconFileName());
		jsonWriter.name("home_url").value(entry.getUrl());
		jsonWriter.endObject();
	}
	
	
	@Override
	protected void bindItemView(View view, int pos)
	{
		ThumbnailEntry entry = (ThumbnailEntry) getItem(pos);
		TextView titleView = view.findViewById(R.id.titleView);
		ImageView imageView = view.findViewById(R.id.imageView);
		ImageView iconView = view.findViewById(R.id.iconView);
		titleView.setText(entry.getTitle());
		TextView positionView = view.findViewById(R.id.positionView);
		// Stored so the click handlers can recover the item through positionOf.
		positionView.setText(Integer.toString(pos));
		Bitmap bitmap = entry.loadBitmap(entry.getBitmapFileName(), false);
		imageView.setImageBitmap(bitmap);
		Bitmap iconBitmap = entry.loadBitmap(entry.getIconFileName(), true);
		iconView.setImageBitmap(iconBitmap);
		iconView.setVisibility(iconBitmap != null ? View.VISIBLE : View.GONE);
		
		int color;
		
		// Uses the top-left pixel as the background when it is not fully transparent, otherwise
		// white. color is assigned inside the condition only after the bitmap checks pass.
		if (bitmap != null && !bitmap.isRecycled() && bitmap.getWidth() > 0 && bitmap.getHeight() > 0 && Color.alpha(color = bitmap.getPixel(0, 0)) != 0)
		{
			// We rely on the upper left corner so honor its alpha value.
		}
		else
		{
			color = Color.WHITE;
		}
		
		imageView.setBackgroundColor(color);
		view.setOnClickListener(this);
		view.setOnLongClickListener(this);
	}

	@Override
	protected int getSectionSize(int sect)
	{
		// sect must be a valid section index. The null check covers only a null entry.
		if (sections!= null && sections.get(sect) != null)
		{
			return ((ArrayList)sections.get(sect)).size();
		}
		else
		{
			return 0;
		}
	}

	@Override
	protected int getTotalItemCount()
	{
		if (sections== null)
		{
			return 0;
		}
		else
		{
			int size = 0;
			
			for (int i = 0; i < sections.size(); i++)
			{
				size += getSectionSize(i);
			}
			
			return size;
		}
	}

	@Override
	public Object getItem(int pos)
	{
		if (sections== null)
		{
			return null;
		}
		else
		{
			for (int i = 0; i < sections.size(); i++)
			{
				if (pos < ((ArrayList)sections.get(i)).size())
				{
					return ((ArrayList)sections.get(i)).get(pos);
				}
				else
				{
					pos -= ((ArrayList)sections.get(i)).size();
				}
			}
			// Null when pos is past the last item.
			return null;
		}
	}

	@Override
	protected String getSectionName(int sect)
	{
		return sectionNames == null ? null : (String) sectionNames.get(sect);
	}

	@Override
	protected int getSectionCount()
	{
		return sections == null ? 0 : sections.size();
	}

	@Override
	protected int getSectionIndexOf(int pos)
	{
		if (sections == null)
		{
			return -1;
		}
		else
		{
			// Returns -1 when pos is at or past the total item count.
			int size = 0;
			for (int i = 0; i < sections.size(); i++)
			{
				size += getSectionSize(i); 
				if (pos < size)
				{
					return i;
				}
			}
			
			return -1;
		}
	}

	public boolean containsUrl(String url)
	{
		for (int i = 0; i < sections.size(); i++)
		{
			List list = (List)sections.get(i);
			
			for (int j = 0; j < list.size(); j++)
			{
				ThumbnailEntry entry = (ThumbnailEntry)list.get(j);
				// Exact, case-sensitive match against each entry's URL.
				if (entry.getUrl().equals(url)) return true;
			}
		}
		
		return false;
	}
	
	// Opens the clicked bookmark's url.
	@Override
	public void onClick(View view)
	{
		ThumbnailEntry entry = entryAt(view);
		BrowserActivity.instance().loadUrl(entry.getUrl());
	}
	
	// Asks whether to delete the long-clicked bookmark.
	@Override
	public boolean onLongClick(final View view)
	{
		final BrowserActivity browser = BrowserActivity.instance();
		
		if (browser == null || browser.isFinishing())
		{
			return true;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(browser);
		builder.setTitle(browser.getResources().getString(R.string.delete_caps));
		// The entry and position are captured when the dialog opens, not when Yes is pressed.
		final ThumbnailEntry entry = entryAt(view);
		builder.setMessage(String.format(browser.getResources().getString(R.string.delete_dialog), entry.getTitle(), entry.getUrl()));
		final int position = positionOf(view);
		
		builder.setPositiveButton(browser.getString(R.string.yes_caps), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				// The file names are read before the entry is removed from the lists.
				String bitmapFileName = entry.getBitmapFileName();
				String iconFileName = entry.getIconFileName();
				removeBookmark(position);
				deleteFiles(bitmapFileName);
				deleteFiles(iconFileName);
			}
		});
		builder.setNegativeButton(browser.getResources().getString(R.string.cancel_caps), null);
		AlertDialog dialog = builder.create();
		dialog.show();
		
		// Returning true consumes the long click, so onClick does not also open the URL.
		return true;
	}

	/**
	 * sect must be an existing section index.
	 */
	public void addBookmark(int sect, String title, String url, Bitmap bitmap, Bitmap iconBitmap)
	{
		((ArrayList)sections.get(sect)).add(new ThumbnailEntry(title, bitmap, iconBitmap, url));
		notifyDataSetChanged();
		saveBookmarks();
	}

	/**
	 * A duplicate name is rejected with false. The new empty section is not saved here.
	 */
	public boolean addSection(String sectionName)
	{
		if (sectionNames.contains(sectionName))
		{
			return false;
		}
		else
		{
			sectionNames.add(sectionName);
			ArrayList<ThumbnailEntry> section = new ArrayList<ThumbnailEntry>();
			sections.add(section);
			return true;
		}
	}
	
	public void readSections(JsonReader jsonReader) throws IOException
	{
		// Both lists are cleared first, so a re-read replaces their contents rather than
		// appending.
		sectionNames.clear();
		sections.clear();
		
		jsonReader.beginArray();
		while (jsonReader.hasNext())
		{
			jsonReader.beginObject();
			while (jsonReader.hasNext())
			{
				String name = jsonReader.nextName();
				if (name.equals("section_name"))
				{
					// Names and sections are appended independently, so an object missing either
					// key leaves the two lists out of step.
					sectionNames.add(jsonReader.nextString());
				}
				else if (name.equals("bookmarks"))
				{
					ArrayList<ThumbnailEntry> section = new ArrayList<ThumbnailEntry>();
					jsonReader.beginArray();
					while (jsonReader.hasNext())
					{
						section.add(readEntry(jsonReader));
					}
					jsonReader.endArray();
					sections.add(section);
				}
			}
			jsonReader.endObject();
		}
		jsonReader.endArray();
	}
}
