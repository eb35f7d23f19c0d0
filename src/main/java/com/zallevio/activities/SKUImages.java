/*
 * Shows the SKU images of the item held in the shared VItem.curItem as a scrolling list. onCreate
 * copies that item's image file names into a list backing a RowAdapter, skipping the first name
 * and any null names. Each row reuses an ItemRowHolder and loads its bitmap by file name through
 * VMediaManger. The activity also registers itself as VStop.curActivity.
 */
package com.zallevio.activities;

import android.app.ListActivity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallevio.managers.VMediaManger;
import com.zallevio.model.M4Item;
import com.zallevio.ui.R;
import com.zallevio.view.VItem;
import com.zallevio.view.VStop;

import java.util.ArrayList;

public class SKUImages extends ListActivity {
	
	public RowAdapter				adp;
	public M4Item					curItem;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.itemlist);
		VStop.curActivity = this;
		
		// The item comes from the shared static, so VItem.curItem must be set, and non-null,
		// before this activity starts.
		curItem	= VItem.curItem;
	
		TextView				tl;		
		tl	= (TextView)findViewById(R.id.TextView01);
		tl.setText(R.string.skuimage_title);
		
		ArrayList<String>		fns	= null;
		// ffs starts empty, so the list is empty when there are no names or only one name; for
		// example, [a, b, null, c] becomes [b, c].
		ArrayList<String>		ffs	= new ArrayList<String>();
		fns	= curItem.getSKUImageFileNames();
		if (fns != null)
		{
			int		size	= fns.size();
			String	fn;
			// the first file name is skipped
			for (int i = 1; i < size; i++)
			{
				fn	= fns.get(i);
				if (fn != null)
					ffs.add(fn);
			}
		}
			
		adp	= new RowAdapter(ffs);
        setListAdapter(adp);
				
		getListView().setSelectionFromTop(0, 0);	
	}
	
    private synchronized String getModel(int position) {
        return(adp.getItem(position));
    }
	
	public class RowAdapter extends ArrayAdapter<String> {		
	
		public RowAdapter(ArrayList<String> data) {
			super(SKUImages.this, R.layout.skuimage_row, data);
		}
				
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	       ItemRowHolder holder=null; 
       	  if (convertView == null)
       	  {
           		LayoutInflater inflater=getLayoutInflater();
           		convertView=inflater.inflate(R.layout.skuimage_row, parent, false);
           		holder	= new ItemRowHolder(convertView);
           		convertView.setTag(holder);
        	  }
        	  else
        	  {
        		   holder=(ItemRowHolder)convertView.getTag();        		   
        	  }	       	
        	  
       	  // The bitmap is fetched again every time a row is bound, including when a recycled view
       	  // is rebound while scrolling.
       	  showImage(holder.mImage, getModel(position));

       	  return(convertView);
		}
	}
	
    private synchronized void showImage(ImageView iv, String fn) {
        Bitmap bmp	= VMediaManger.getSKUImage(fn);
        iv.setImageBitmap(bmp);
    }

	public final class ItemRowHolder {	
	   public	ImageView		mImage;
		public ItemRowHolder(View row) {
			mImage	= (ImageView)row.findViewById(R.id.sku_image);
		}		
	}
	

}
