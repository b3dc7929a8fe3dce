/*
 * Displays an about screen as a full-screen custom view that animates a cloud of coloured, blurred
 * dots spinning around a vertical axis, with styled text drawn over them. Point positions are
 * seeded on the first draw from the window size, and seeded again after a configuration change.
 * Each frame rotates every point by the current angle, applies a perspective divide and draws the
 * dots that land on screen. It then advances the angle, overlays the text and invalidates, so the
 * animation keeps looping.
 */
package com.s0l.netmon;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.s0l.netmon.tools.StyledResourceHelper;

import java.util.Random;

public class About extends Activity {

	/**
	 * Sets the size of the OBJECT arrays when myView is built, and bounds both point loops.
	 */
	private int NUMBER = 100;

	/**
	 * Lays out a throwaway TextView at the exact canvas size so it handles wrapping and styled
	 * spans, then draws its cached bitmap at the origin. The paint applies to that bitmap, not to
	 * the glyphs.
	 */
	private void drawTextOnCanvas(Context mContext, Canvas canvas, CharSequence text, Paint paint) {
	  TextView tv = new TextView(mContext);
	  tv.setText(text);
	  tv.setTextColor(Color.WHITE);
	  tv.setDrawingCacheEnabled(true);
	  tv.measure(View.MeasureSpec.makeMeasureSpec(canvas.getWidth(), View.MeasureSpec.EXACTLY),
	      View.MeasureSpec.makeMeasureSpec(canvas.getHeight(), View.MeasureSpec.EXACTLY));
	  tv.layout(0, 0, tv.getMeasuredWidth(), tv.getMeasuredHeight());
	  canvas.drawBitmap(tv.getDrawingCache(), 0, 0, paint);
	  tv.setDrawingCacheEnabled(false);
	}
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setFinishOnTouchOutside(false);
        setContentView(new myView(this));
    }
    private class myView extends View{

        OBJECT obj;
        int width, height,x,y;
        Random random;
        long projectedX,projectedY,depth,xcoor,zcoor;
        boolean isSetup = false;
        double angle = 0;
        Paint dotPaint = new Paint(), textPaint = new Paint();
        double rad=Math.PI/180;
        private Context context_;
        @Override
        public void onConfigurationChanged(Configuration newConfig) {
          super.onConfigurationChanged(newConfig);   
          // Makes the next onDraw run setupObj again, so points are reseeded for the new window
          // dimensions.
          isSetup = false;
        }
        public myView(Context context) {
            super(context);
            context_ = context;
            obj = new OBJECT();
            dotPaint.setMaskFilter(new BlurMaskFilter(9, BlurMaskFilter.Blur.NORMAL));

            textPaint.setColor(Color.WHITE);
            textPaint.setTextSize(22);
            textPaint.setAntiAlias(true);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.BLACK);

            if(!this.isSetup){
                this.setupObj();
              }


              try
                {
                // Sleeping on the UI thread paces frames to at most about 40 per second.
                Thread.sleep(25);
                }
              catch (InterruptedException e){}
              for(int i=0;i<NUMBER;i++){
                  // rotate the point around the vertical axis, then project it onto the screen
                  xcoor = (long) (( obj.getZ(i) * Math.sin(rad*angle) ) - ( obj.getX(i) * Math.cos(rad*angle)));
                  // Worked case at angle 90 with x=100 and z=0: xcoor is 0 and zcoor is 100.
                  zcoor = (long) (( obj.getX(i) * Math.sin(rad*angle) ) + ( obj.getZ(i) * Math.cos(rad*angle) ));
                  projectedX = xcoor;
                  projectedY = (long) obj.getY(i);
                  depth = zcoor;
                  // Shifting by 8 multiplies by 256, so after the divide the scale factor is
                  // 256/depth.
                  projectedX = projectedX << 8;
                  projectedY = projectedY << 8;
                  // With integer division this is about width/2. For width 1080 and height 1728:
                  // 1404-864=540, so a point at z=0 is scaled by 256/540 and centred at x=540.
                  depth += ((width+height)/2 - height/2);
                  // Points at or behind the viewer get a fixed depth, so the divide never uses
                  // zero or a negative value.
                  if(depth<=0){
                      depth = height/4;
                   }
                  projectedX /= depth;
                  projectedY /= depth;
                  projectedX += (width / 2);
                  projectedY += 0;
                  x = (int) projectedX;
                  y = (int) projectedY;
                  // The 3-pixel margin matches the dot radius, so drawn dots stay inside the view.
                  if(y > 2 && y < height-3 && x > 2 && x < width-3){
                     dotPaint.setColor(obj.getColor(i));
                     canvas.drawCircle(x, y, 3 , dotPaint);
                  }
               }
              // Two degrees per frame gives a full turn every 180 frames.
              angle = angle + 2;
              CharSequence about = StyledResourceHelper.GetStyledString(context_, R.string.about_text);
			  drawTextOnCanvas(context_, canvas, about, textPaint);
			  // Asking for a redraw from inside onDraw keeps frames coming while the view is
			  // shown.
			  invalidate();
        }
        void setupObj(){
            // Runs from onDraw after layout, because nextInt needs positive width and height
            // bounds.
            width = About.this.getWindow().getDecorView().getWidth();
            height = (int) (About.this.getWindow().getDecorView().getHeight()* 0.9);
            random = new Random();
            for(int i=0;i<NUMBER;i++){
              // x and z are centred on zero in [-width/2, width/2); y lies in [0, height).
              obj.setX(random.nextInt(width) - width/2,i);
              obj.setY(random.nextInt(height),i);
              obj.setZ(random.nextInt(width) - width/2,i);
              obj.setColor(Color.argb(200, random.nextInt() & 255, random.nextInt() & 255, random.nextInt() & 255),i);
           }
          this.isSetup = true;
        }
         /**
          * Parallel arrays indexed 0 to NUMBER-1 hold each point's coordinates and its ARGB
          * colour, which has alpha 200.
          */
         public  class OBJECT{

            double [] x = new double [NUMBER];
            double [] y = new double [NUMBER];
            double [] z = new double [NUMBER];
            int [] color = new int[NUMBER];
            public OBJECT(){

            }

            @SuppressLint("Override")
            public int getColor(int pos){
                return color[pos];
            }
            public double getX(int pos){
                  return x[pos];
            }
            public double getY(int pos){
                  return y[pos];
            }
            public double getZ(int pos){
                  return z[pos];
            }
            public void setColor(int color_,int pos){
               color[pos] = color_;
            }
            public void setX(double x_,int pos){
                  x[pos] = x_;
            }
            public void setY(double y_,int pos){
                  y[pos] = y_;
            }
            public void setZ(double z_,int pos){
                  z[pos] = z_;
            }
         }

    }
}
