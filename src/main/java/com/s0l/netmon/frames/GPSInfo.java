/*
 * Shows the signal-to-noise ratio of each visible GPS satellite as a bar chart that refreshes
 * about once a second while the fragment is resumed. onResume sets mbShowInfo and starts a
 * ShowInfo task. The task's background loop asks for a progress callback on each turn, and that
 * callback calls update, which rebuilds the bar values, the title with visible and fixed counts,
 * and two label arrays. MyBarFormatter makes the plot draw through MyBarRenderer, which reads
 * satName to colour and outline each bar; the domain label format reads satName2 to print PRNs.
 * onPause and onDestroy clear the flag so the loop ends after its current sleep.
 */
package com.s0l.netmon.frames;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.location.GpsSatellite;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidplot.Plot;
import com.androidplot.ui.SeriesRenderer;
import com.androidplot.ui.SizeLayoutType;
import com.androidplot.ui.SizeMetrics;
import com.androidplot.util.PixelUtils;
import com.androidplot.xy.BarFormatter;
import com.androidplot.xy.BarRenderer;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.XYStepMode;
import com.s0l.netmon.NetMonActivity;
import com.s0l.netmon.R;
import com.s0l.netmon.locationinfo.MyLocationInfo;
import com.s0l.netmon.tools.ThreadedAsyncTask;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Arrays;
import java.util.Iterator;

public class GPSInfo extends Fragment {

    private View mView;

    private XYPlot graphView;
    /**
     * Created once and added to the plot in onCreateView; update swaps its model rather than
     * adding new series.
     */
    private SimpleXYSeries mainGpsSeries = new SimpleXYSeries("");
    private BarFormatter barFormatter = null;
    private MyBarRenderer barRenderer = null;

	private Iterator<GpsSatellite> satellitesI = null;
	private MyLocationInfo myLocationInfo;
	private Context mContext = null;
    /**
     * Read by the task's background loop on another thread, hence volatile; false ends the loop.
     */
    public volatile boolean mbShowInfo = false;
    /**
     * The task started most recently; an older task's loop exits once it sees it is no longer this
     * one.
     */
    volatile ShowInfo mShowInfoTask;

    public GPSInfo() {
        // Required empty public constructor
    }

    /**
     * Both arrays are indexed by bar position and replaced on each update: satName holds
     * "F:"-prefixed labels read by the renderer, satName2 holds plain PRNs read by the domain
     * label format.
     */
    String[] satName = null;
    String[] satName2 = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a container no view is inflated and the plot fields stay unset.
		if(container ==null){
			return null;
		}
        // this so we keep all objects when frame rotation!
        setRetainInstance(true);

        mView = inflater.inflate(R.layout.gpsinfo_layout_v2, null);

		mContext = NetMonActivity.mContext;

        // initialize our XYPlot reference:
		graphView =  mView.findViewById(R.id.GPSInfoPlotV2);

        graphView.setBorderStyle(Plot.BorderStyle.SQUARE, null, null);
        graphView.getBorderPaint().setColor(NetMonActivity.mContext.getResources().getColor(R.color.colorPrimaryDark));
        // background color
        graphView.getBackgroundPaint().setColor(NetMonActivity.mContext.getResources().getColor(R.color.colorPrimaryDark));

        graphView.getBorderPaint().setColor(NetMonActivity.mContext.getResources().getColor(R.color.colorPrimaryDark));
        graphView.getBackgroundPaint().setColor(NetMonActivity.mContext.getResources().getColor(R.color.colorPrimaryDark));
        graphView.getGraphWidget().getBackgroundPaint().setColor(Color.TRANSPARENT);

        graphView.getGraphWidget().getGridBackgroundPaint().setColor(NetMonActivity.mContext.getResources().getColor(R.color.colorPrimaryDark));
        graphView.getGraphWidget().getDomainGridLinePaint().setColor(Color.WHITE);
        graphView.getGraphWidget().getDomainGridLinePaint().setPathEffect(new DashPathEffect(new float[]{3, 3}, 1));
        graphView.getGraphWidget().getRangeGridLinePaint().setColor(Color.WHITE);
        graphView.getGraphWidget().getRangeGridLinePaint().setPathEffect(new DashPathEffect(new float[]{3, 3}, 1));
        graphView.getGraphWidget().getDomainOriginLinePaint().setColor(Color.WHITE);
        graphView.getGraphWidget().getRangeOriginLinePaint().setColor(Color.WHITE);

        // Starting bounds: 12 slots on the domain and SNR 0 to 100 on the range; update later
        // switches the domain to AUTO sized by the satellite count.
        graphView.setDomainBoundaries(0, 12, BoundaryMode.FIXED);
        graphView.setRangeBoundaries(0, 100, BoundaryMode.FIXED);

        graphView.getLayoutManager().remove(graphView.getDomainLabelWidget());
        graphView.getLayoutManager().remove(graphView.getRangeLabelWidget());
        graphView.getLayoutManager().remove(graphView.getLegendWidget());

        graphView.setTitle("GPS Info");
        graphView.getTitleWidget().getLabelPaint().setTextSize(PixelUtils.spToPix(12));
        graphView.getTitleWidget().setHeight(PixelUtils.dpToPix(12));
        graphView.getTitleWidget().setWidth(PixelUtils.dpToPix(80));
        graphView.getTitleWidget().setPaddingTop(PixelUtils.dpToPix(6));

        graphView.getGraphWidget().setSize(new SizeMetrics(0, SizeLayoutType.FILL, 0,
                SizeLayoutType.FILL));

        graphView.setGridPadding(PixelUtils.dpToPix(10), 0, PixelUtils.dpToPix(10), 0);
        graphView.getGraphWidget().setPaddingTop(PixelUtils.dpToPix(10));
        graphView.getGraphWidget().setPaddingLeft(PixelUtils.dpToPix(10));
        graphView.getGraphWidget().setPaddingBottom(PixelUtils.dpToPix(10));
        graphView.getGraphWidget().setPaddingRight(PixelUtils.dpToPix(10));
        graphView.setDomainStep(XYStepMode.INCREMENT_BY_VAL,1);
        graphView.setRangeStep(XYStepMode.INCREMENT_BY_VAL, 10);

        graphView.getGraphWidget().getDomainLabelPaint().setTextSize(PixelUtils.spToPix(10));
        graphView.getGraphWidget().getRangeLabelPaint().setTextSize(PixelUtils.spToPix(12));
        graphView.getTitleWidget().getLabelPaint().setTextSize(PixelUtils.spToPix(12));

        // Because this formatter names MyBarRenderer as its renderer, adding the series creates
        // that renderer, so the lookup below can find it.
        LineAndPointFormatter series1Format = new MyBarFormatter(Color.rgb(0, 200, 0), Color.rgb(0, 80, 0));
        graphView.addSeries(mainGpsSeries, series1Format);

        barRenderer = (MyBarRenderer) graphView.getRenderer(MyBarRenderer.class);
        if (barRenderer != null) {
            barRenderer.setBarWidthStyle(BarRenderer.BarWidthStyle.FIXED_WIDTH);
            barRenderer.setBarWidth(PixelUtils.dpToPix(15));
        }

        graphView.getGraphWidget().setDomainValueFormat(new DecimalFormat("0"));

        graphView.getGraphWidget().setRangeValueFormat(new DecimalFormat("0"));

        // domain labels show the satellite PRN instead of the index
        graphView.setDomainValueFormat(new Format() {
            @Override
            public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {
                Number num = (Number)object; // we're only going to format numbers
                if (satName2!=null && num.intValue()>=0 && num.intValue()<satName2.length && satName2[num.intValue()]!=null){
                    buffer.append(satName2[num.intValue()]);
                }

                return buffer;
            }

            @Override
            public Object parseObject(String string, ParsePosition position) {
                return null; // We don't use this so just return null
            }
        });

        return mView;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The background loop checks this flag after each sleep and then stops.
        mbShowInfo = false;
    }
    @Override
    public void onPause() {
        super.onPause();
        mbShowInfo = false;
    }
    @Override
    public void onResume() {
        super.onResume();
		// Each resume starts a fresh task and records it, so a task left over from an earlier
		// resume ends its loop on its next check.
		mbShowInfo=true;
		(mShowInfoTask = new ShowInfo(this)).executeStart();
    }

    private void update(){
		// Nothing changes until the activity has supplied the location holder and it reports at
		// least one satellite.
		if (myLocationInfo != null && myLocationInfo.getMaxSatellites() > 0) {

            int satelliteNum = myLocationInfo.getMaxSatellites();

			satellitesI = myLocationInfo.satellites.iterator();

            int fix=0;
            String title= "GPS Info";

            if (satelliteNum > 0) {
                graphView.setDomainBoundaries(0, satelliteNum, BoundaryMode.AUTO);

                // The arrays are sized to getMaxSatellites, but only satellites with positive SNR
                // fill slots, in order from 0, so trailing slots stay null. For example, with a
                // max of 4 and SNRs 30, 0, 25, 0, gvd becomes {30, 25, null, null}.
                Number[] gvd = new Number[satelliteNum];

                int i = 0;
                GpsSatellite satellite;

                satName = new String[satelliteNum];
                satName2 = new String[satelliteNum];


                while (satellitesI.hasNext()){

                    satellite = satellitesI.next();

                    if (satellite.getSnr() > 0) {
                        gvd[i] = satellite.getSnr();

                        satName[i] = getInfo(satellite);
                        satName2[i] = String.valueOf(satellite.getPrn());

                        if (isFixed(satellite)){
                            fix++;
                        }
                        i=i+1;
                    }
                }

                // The visible count is getMaxSatellites, while fix counts only satellites that had
                // positive SNR and were used in the fix.
                title=title +" "+ mContext.getResources().getString(R.string.gpsVIS) + " " + String.valueOf(satelliteNum);
                title=title +" "+ mContext.getResources().getString(R.string.gpsFIX) +" "+ String.valueOf(fix);

                graphView.setTitle(title);

                // Y_VALS_ONLY uses each array index as the x value, so bar i sits at domain value
                // i and lines up with satName2[i] and satName[i].
                mainGpsSeries.setModel(Arrays.asList(gvd), SimpleXYSeries.ArrayFormat.Y_VALS_ONLY);

                // Smaller domain labels are used when more than 12 satellites are shown.
                if (satelliteNum>12){
                    graphView.getGraphWidget().getDomainLabelPaint().setTextSize(PixelUtils.spToPix(9));
                }else{
                    graphView.getGraphWidget().getDomainLabelPaint().setTextSize(PixelUtils.spToPix(12));
                }

                graphView.redraw();
            }else{
                graphView.setTitle(title);
            }

		}
    }
    /**
     * Returns the PRN as text, prefixed with "F:" when the satellite is used in the fix. For
     * example, PRN 7 in the fix gives "F:7"; the renderer looks for that "F".
     */
    private String getInfo(GpsSatellite _sat){
        String temp;

        temp = String.valueOf(_sat.getPrn());

        if(_sat.usedInFix()){
            temp = "F:" + temp;
        }

        return temp;
    }
    private boolean isFixed(GpsSatellite _gpsSat){
        return _gpsSat.usedInFix();
    }

    /**
     * Builds a separate formatter for each bar instead of one per series, so the colour follows
     * each satellite's SNR.
     */
    class MyBarRenderer extends BarRenderer<MyBarFormatter> {

        public MyBarRenderer(XYPlot plot) {
            super(plot);

        }

        @Override
        public MyBarFormatter getFormatter(int index, XYSeries series) {
            // Colour bands by SNR: below 10 red, 10 to under 20 orange, 20 to under 30 yellow, 30
            // to under 40 light green, otherwise the default green. For example, SNR 25 gives
            // yellow.
            int clr = Color.GREEN;

            if(series.getY(index).doubleValue() < 10) clr = Color.RED;
            if(series.getY(index).doubleValue() >= 10 && series.getY(index).doubleValue() < 20) clr = Color.rgb(255,128,0); //naranja
            if(series.getY(index).doubleValue() >= 20 && series.getY(index).doubleValue() < 30) clr = Color.YELLOW;
            if(series.getY(index).doubleValue() >= 30 && series.getY(index).doubleValue() < 40) clr = Color.rgb(216,255,0); //verde claro

            MyBarFormatter series1Format = new MyBarFormatter(clr, Color.WHITE);

            // satellites used in the fix get a blue border
            if (satName!=null && satName.length>0 && satName[index].contains("F")){

               Paint paint = new Paint();
               paint.setStyle(Paint.Style.STROKE);
               paint.setColor(Color.BLUE);
               paint.setAlpha(255);
               paint.setStrokeWidth(PixelUtils.dpToPix(2));
               series1Format.setBorderPaint(paint);

            }

            return series1Format;
        }


    }

    /**
     * Overrides the renderer hooks so that any series formatted with it is drawn by MyBarRenderer.
     */
    class MyBarFormatter extends BarFormatter {

        public MyBarFormatter(int fillColor, int borderColor) {
            super(fillColor, borderColor);
        }

        @Override
        public Class<? extends SeriesRenderer> getRendererClass() {
            return MyBarRenderer.class;
        }

        @Override
        public SeriesRenderer getRendererInstance(XYPlot plot) {
            return new MyBarRenderer(plot);
        }

    }

    /**
     * The polling task: its loop and its callback both use the enclosing fragment's fields.
     */
    public class ShowInfo extends ThreadedAsyncTask {

        GPSInfo mGPSinfo;
        public int interval;

        public ShowInfo(GPSInfo frame) {
            this.mGPSinfo = frame;
            // Poll period in milliseconds between progress callbacks.
            this.interval = 1000;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The do-while gives at least one update. An exception during sleep is printed and the
            // loop goes on while the flag stays set and no newer task has started.
            do {
                try {
                    // Each turn requests one progress callback and then waits interval ms before
                    // checking whether to continue.
                    publishProgress();
                    Thread.sleep(interval);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (mbShowInfo && mShowInfoTask == this);
            return null;
        }

        @Override
        public void onProgressUpdate(Object[] values) {

            // The location holder is taken from the activity only once; after that the same object
            // is reused on every update.
            if (NetMonActivity.getLocation()!= null && myLocationInfo==null){
                myLocationInfo = NetMonActivity.getLocation();
            }

            update();
        }

    }
}
