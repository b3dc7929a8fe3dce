/*
 * Holds the views of one neighbouring-cell row, inflated from a layout, and fills them with the
 * area code, cell id, signal bar and a network-type icon; getHolder returns the row for adding to
 * a parent.
 */
package com.s0l.netmon.radioinfo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.s0l.netmon.R;
import com.s0l.netmon.widgets.MySStrength;

/**
 * This is just a class for the holder of neighbouring cell view
 */
public class HolderNeighbour {
   
   public  LinearLayout item = null;
   public  TextView textView_lac_n1 = null;
   public  TextView textView_cid_n1 = null;
   public  ImageView iv_nw = null;
   Context mContext = null;
   
   public  MySStrength progressBar_SStrength_n1 = null;
   
   public HolderNeighbour(LayoutInflater inflater, Context ctx){
      
      mContext = ctx;
      
      // Inflated with no parent, so the caller must add the returned view to a container itself.
      item = (LinearLayout)inflater.inflate(R.layout.neighbourcelllayout, null);
      textView_lac_n1 = item.findViewById(R.id.textView_lac_n1);
      textView_cid_n1 = item.findViewById(R.id.textView_cid_n1);
      progressBar_SStrength_n1 = item.findViewById(R.id.progressBar_SStrength_n1);
      iv_nw = item.findViewById(R.id.iv_nw);
   }
   
   public void setSStrength(int ssigASU, int ssigDbm, int[] progressColorLimit, double maxlevel){
      // The gradient is set before the progress so the new value is drawn against the given colour
      // limits and maximum.
      progressBar_SStrength_n1.setProgressGradient(maxlevel, progressColorLimit);
      progressBar_SStrength_n1.setProgress((int)ssigASU);
      // The label shows the dBm value, for example -85 becomes "-85 dB".
      progressBar_SStrength_n1.setText(new StringBuilder(String.valueOf(ssigDbm)).append(" dB").toString());
   }
   
   public void setlac(CharSequence lac){
      textView_lac_n1.setText(lac);
   }
   
   public void setcid(CharSequence cid){
      textView_cid_n1.setText(cid);
   }
   
   /* 1 = 2G, 2 = CDMA, 3 = 3G, 4 = 4G */
   public void setNw(int network){
      // Any value other than 1 to 4 leaves the current icon unchanged.
      switch (network){
         case 3:
            iv_nw.setBackgroundResource(R.drawable.ic_3g);
            break;
         case 1:
            iv_nw.setBackgroundResource(R.drawable.ic_2g);
            break;
         case 4:
            iv_nw.setBackgroundResource(R.drawable.ic_4g);
            break;
         case 2:
            iv_nw.setBackgroundResource(R.drawable.ic_cdma);
            break;
      }
   }
   
   public View getHolder(){
      return item;
   }

}
