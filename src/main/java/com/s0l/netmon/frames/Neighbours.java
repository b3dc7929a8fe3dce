/*
 * Charts the received signal level of the serving cell and of up to five neighbouring cells over
 * the last 21 samples, taking one sample a second. onCreateView builds one plot with six series.
 * onResume sets the dBm range and marker lines for the current network type, then starts a
 * ShowInfo task whose loop calls publishProgress every interval ms until the fragment pauses or a
 * newer task replaces it. Each progress tick calls update, which appends a value, or null for no
 * reading, to the serving history and the neighbour slots, trims them and redraws. The x-axis
 * labels come from myXLabelFormat, which reads the shared timeLine array and the chartCount that
 * update advances.
 */
package com.s0l.netmon.frames;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidplot.Plot;
import com.androidplot.ui.AnchorPosition;
import com.androidplot.ui.DynamicTableModel;
import com.androidplot.ui.SizeLayoutType;
import com.androidplot.ui.SizeMetrics;
import com.androidplot.ui.XLayoutStyle;
import com.androidplot.ui.XPositionMetric;
import com.androidplot.ui.YLayoutStyle;
import com.androidplot.util.PixelUtils;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.PointLabelFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYStepMode;
import com.androidplot.xy.YValueMarker;
import com.s0l.netmon.NetMonActivity;
import com.s0l.netmon.R;
import com.s0l.netmon.radioinfo.MyRadioInfo;
import com.s0l.netmon.radioinfo.Neighboring;
import com.s0l.netmon.tools.StyledResourceHelper;
import com.s0l.netmon.tools.ThreadedAsyncTask;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

/**
 * setRetainInstance keeps this instance across configuration changes, so the history lists and
 * series below outlive the view that shows them.
 */
public class Neighbours extends Fragment {

    private View mView;

    private MyRadioInfo myPhoneStateListener;

    private XYPlot sstrengthHistoryPlot = null;
    /**
     * A list is trimmed only when it is already longer than this, just before an append, so each
     * holds up to HISTORY_SIZE + 1 = 21 values. That matches the domain 0..20 and the 21-entry
     * timeLine.
     */
    private final static int HISTORY_SIZE = 20;               // number of points to plot in history
    private SimpleXYSeries mainSignalSeries = new SimpleXYSeries("Signal");
    private SimpleXYSeries Neighbor1Series = new SimpleXYSeries("N1");
    private SimpleXYSeries Neighbor2Series = new SimpleXYSeries("N2");
    private SimpleXYSeries Neighbor3Series = new SimpleXYSeries("N3");
    private SimpleXYSeries Neighbor4Series = new SimpleXYSeries("N4");
    private SimpleXYSeries Neighbor5Series = new SimpleXYSeries("N5");
    /**
     * Histories hold y values only, and x is the list index, so the oldest sample sits at x = 0
     * and the newest at the right. Null entries mark ticks with no reading for that slot.
     */
    private LinkedList<Number> mainSignalHistory = new LinkedList<Number>();
    private LinkedList<Number> Neighbor1History = new LinkedList<Number>();
    private LinkedList<Number> Neighbor2History = new LinkedList<Number>();
    private LinkedList<Number> Neighbor3History = new LinkedList<Number>();
    private LinkedList<Number> Neighbor4History = new LinkedList<Number>();
    private LinkedList<Number> Neighbor5History = new LinkedList<Number>();
    /**
     * Index i in hNeigbour, hSeries and neighbourNames all refer to neighbour slot N(i+1).
     */
    LinkedList[] hNeigbour = {Neighbor1History, Neighbor2History, Neighbor3History, Neighbor4History, Neighbor5History};
    SimpleXYSeries[] hSeries = {Neighbor1Series, Neighbor2Series, Neighbor3Series, Neighbor4Series, Neighbor5Series};
    /**
     * Counts update calls that reached the plot, stopping at HISTORY_SIZE + 1. Once it passes
     * HISTORY_SIZE, the label formatter recomputes timeLine on every call.
     */
    private int chartCount = 0;
    /**
     * True until the first domain label is formatted, so timeLine is filled before it is first
     * read.
     */
    private boolean isFirsTimeDomainValue = true;

    private Shader WHITE_SHADER = new LinearGradient(1.0f, 1.0f, 1.0f, 1.0f, Color.WHITE, Color.WHITE, Shader.TileMode.REPEAT);
    private Shader BLACK_SHADER = new LinearGradient(1.0f, 1.0f, 1.0f, 1.0f, Color.BLACK, Color.BLACK, Shader.TileMode.REPEAT);

    /**
     * Builds the signal strength history plot.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container no view or plot is built.
        if (container == null)
            return null;

        // Keeps this instance, and with it the histories, across configuration changes such as
        // rotation.
        setRetainInstance(true);

        mView = inflater.inflate(R.layout.neighbours_layout, null);

        // The context comes from the activity's static field. The formatter styles and colour
        // lookups below use it.
        mContext = NetMonActivity.mContext;
        // One mm:ss label for each domain index 0..HISTORY_SIZE.
        timeLine = new String[HISTORY_SIZE + 1];

        // setup the signal strength history plot:
        sstrengthHistoryPlot = mView.findViewById(R.id.SStrengthHistoryPlot);

        // Each series gets its own formatter styled from an XML resource. The serving-cell line
        // uses the range_label font size for its point labels, and the five neighbours share the
        // lines_text size.
        LineAndPointFormatter tFormatter = new LineAndPointFormatter();
        tFormatter.setPointLabelFormatter(new PointLabelFormatter());
        tFormatter.configure(mContext, R.xml.mainsignalformat);
        tFormatter.getPointLabelFormatter().getTextPaint().setTextSize(getResources().getDimension(R.dimen.range_label_font_size));

        LineAndPointFormatter tFormatter1 = new LineAndPointFormatter();
        tFormatter1.setPointLabelFormatter(new PointLabelFormatter());
        tFormatter1.configure(mContext, R.xml.neighbor1format);
        tFormatter1.getPointLabelFormatter().getTextPaint().setTextSize(getResources().getDimension(R.dimen.lines_text_font_size));

        LineAndPointFormatter tFormatter2 = new LineAndPointFormatter();
        tFormatter2.setPointLabelFormatter(new PointLabelFormatter());
        tFormatter2.configure(mContext, R.xml.neighbor2format);
        tFormatter2.getPointLabelFormatter().getTextPaint().setTextSize(getResources().getDimension(R.dimen.lines_text_font_size));

        LineAndPointFormatter tFormatter3 = new LineAndPointFormatter();
        tFormatter3.setPointLabelFormatter(new PointLabelFormatter());
        tFormatter3.configure(mContext, R.xml.neighbor3format);
        tFormatter3.getPointLabelFormatter().getTextPaint().setTextSize(getResources().getDimension(R.dimen.lines_text_font_size));

        LineAndPointFormatter tFormatter4 = new LineAndPointFormatter();
        tFormatter4.setPointLabelFormatter(new PointLabelFormatter());
        tFormatter4.configure(mContext, R.xml.neighbor4format);
        tFormatter4.getPointLabelFormatter().getTextPaint().setTextSize(getResources().getDimension(R.dimen.lines_text_font_size));

        LineAndPointFormatter tFormatter5 = new LineAndPointFormatter();
        tFormatter5.setPointLabelFormatter(new PointLabelFormatter());
        tFormatter5.configure(mContext, R.xml.neighbor5format);
        tFormatter5.getPointLabelFormatter().getTextPaint().setTextSize(getResources().getDimension(R.dimen.lines_text_font_size));

        // The serving series is added first, then N1..N5. update only swaps their models and
        // titles, so this set of six stays fixed for the view's life.
        sstrengthHistoryPlot.addSeries(mainSignalSeries, tFormatter);
        sstrengthHistoryPlot.addSeries(Neighbor1Series, tFormatter1);
        sstrengthHistoryPlot.addSeries(Neighbor2Series, tFormatter2);
        sstrengthHistoryPlot.addSeries(Neighbor3Series, tFormatter3);
        sstrengthHistoryPlot.addSeries(Neighbor4Series, tFormatter4);
        sstrengthHistoryPlot.addSeries(Neighbor5Series, tFormatter5);

        // Draw Border around plot
        sstrengthHistoryPlot.setBorderStyle(Plot.BorderStyle.SQUARE, null, null);
        sstrengthHistoryPlot.getBorderPaint().setColor(mContext.getResources().getColor(R.color.colorPrimaryDark));
        sstrengthHistoryPlot.getBackgroundPaint().setColor(mContext.getResources().getColor(R.color.colorPrimaryDark));

        // x spans indexes 0..20 of the history lists. The y range set here is replaced by setRange
        // on resume.
        sstrengthHistoryPlot.setDomainBoundaries(0, HISTORY_SIZE, BoundaryMode.FIXED);
        sstrengthHistoryPlot.setRangeBoundaries(-115, -45, BoundaryMode.FIXED);
        sstrengthHistoryPlot.getGraphWidget().setTicksPerDomainLabel(5);
        sstrengthHistoryPlot.getGraphWidget().setTicksPerRangeLabel(1);
        sstrengthHistoryPlot.getGraphWidget().setDomainValueFormat(new DecimalFormat("0"));
        sstrengthHistoryPlot.getGraphWidget().setRangeValueFormat(new DecimalFormat("0"));
        sstrengthHistoryPlot.getGraphWidget().getBackgroundPaint().setColor(Color.TRANSPARENT);
        sstrengthHistoryPlot.getGraphWidget().getGridBackgroundPaint().setColor(mContext.getResources().getColor(R.color.colorPrimaryDark));
        sstrengthHistoryPlot.getGraphWidget().getDomainGridLinePaint().setColor(Color.WHITE);
        sstrengthHistoryPlot.getGraphWidget().getDomainGridLinePaint().setPathEffect(new DashPathEffect(new float[]{3, 3}, 1));
        sstrengthHistoryPlot.getGraphWidget().getRangeGridLinePaint().setColor(Color.WHITE);
        sstrengthHistoryPlot.getGraphWidget().getRangeGridLinePaint().setPathEffect(new DashPathEffect(new float[]{3, 3}, 1));
        sstrengthHistoryPlot.getGraphWidget().getDomainOriginLinePaint().setColor(Color.WHITE);
        sstrengthHistoryPlot.getGraphWidget().getRangeOriginLinePaint().setColor(Color.WHITE);
        // There is one domain tick per sample, and with setTicksPerDomainLabel(5) only every fifth
        // tick gets a label from myXLabelFormat.
        sstrengthHistoryPlot.setDomainStep(XYStepMode.INCREMENT_BY_VAL, 1);
        sstrengthHistoryPlot.setDomainValueFormat(new myXLabelFormat());
        // Range ticks fall every 5 dBm.
        sstrengthHistoryPlot.setRangeStep(XYStepMode.INCREMENT_BY_VAL, 5);
        sstrengthHistoryPlot.getGraphWidget().getDomainLabelPaint().setTextSize(PixelUtils.spToPix(9));
        sstrengthHistoryPlot.getGraphWidget().getRangeLabelPaint().setTextSize(PixelUtils.spToPix(9));
        // Removing the axis titles and plot title leaves the graph and legend with the whole area.
        sstrengthHistoryPlot.getLayoutManager().remove(sstrengthHistoryPlot.getDomainLabelWidget());
        sstrengthHistoryPlot.getLayoutManager().remove(sstrengthHistoryPlot.getRangeLabelWidget());
        sstrengthHistoryPlot.getLayoutManager().remove(sstrengthHistoryPlot.getTitleWidget());
        sstrengthHistoryPlot.getGraphWidget().setPaddingTop(PixelUtils.dpToPix(4));
        sstrengthHistoryPlot.getGraphWidget().setPaddingLeft(PixelUtils.dpToPix(12));
        sstrengthHistoryPlot.getGraphWidget().setPaddingBottom(PixelUtils.dpToPix(8));
        sstrengthHistoryPlot.getGraphWidget().setPaddingRight(PixelUtils.dpToPix(6));

        sstrengthHistoryPlot.getGraphWidget().setSize(new SizeMetrics(0, SizeLayoutType.FILL, 0, SizeLayoutType.FILL));
        // setup Legend
        sstrengthHistoryPlot.getLegendWidget().setTableModel(new DynamicTableModel(3, 2));
        sstrengthHistoryPlot.getLegendWidget().getTextPaint().setTextSize(PixelUtils.spToPix(9));
        sstrengthHistoryPlot.getLegendWidget().setSize(new SizeMetrics(PixelUtils.dpToPix(40), SizeLayoutType.ABSOLUTE, 0, SizeLayoutType.FILL));
        sstrengthHistoryPlot.getLegendWidget().setIconSizeMetrics(new SizeMetrics(PixelUtils.dpToPix(10), SizeLayoutType.ABSOLUTE, PixelUtils.dpToPix(10), SizeLayoutType.ABSOLUTE));
        sstrengthHistoryPlot.getLegendWidget().setPaddingLeft(PixelUtils.dpToPix(30));
        sstrengthHistoryPlot.getLegendWidget().position(0, XLayoutStyle.ABSOLUTE_FROM_CENTER, PixelUtils.dpToPix(4), YLayoutStyle.ABSOLUTE_FROM_TOP, AnchorPosition.TOP_MIDDLE);

        return mView;
    }

    @Override
    public void onPause() {
        // Clearing the flag lets the polling loop exit at its next condition check, after the
        // current sleep. onDestroy clears it the same way.
        mbShowInfo = false;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mbShowInfo = false;
        super.onDestroy();
    }

    /**
     * Volatile because the polling loop in doInBackground reads it while the lifecycle callbacks
     * write it.
     */
    public volatile boolean mbShowInfo = false;
    /**
     * Holds the most recently started task. An older task sees it is no longer current and leaves
     * its loop.
     */
    volatile ShowInfo mShowInfoTask;

    @Override
    public void onResume() {
        super.onResume();
        // The range and markers are set for the current network type before the first sample is
        // drawn.
        setRange();
        mbShowInfo = true;
        // A new poll task is started on every resume, after mbShowInfo is set so that its loop
        // keeps running; an older one still sleeping then ends.
        (mShowInfoTask = new ShowInfo(this)).executeStart();
    }

    /**
     * Picks the y range and two horizontal marker lines from the network type. LTE gets -140..-40
     * with the magenta line at -120, GSM gets -120..-45 with magenta at -100, and any other type
     * gets -120..-45 with magenta at -105. The green line is always at -55. It also refreshes the
     * shared myPhoneStateListener that update reads. If getRadio returns null nothing is changed,
     * and any exception is printed and swallowed.
     */
    public void setRange() {
        try {
            int rxmin = -120;
            int rxmax = -45;
            int redMarkLevel = -120;
            int greenMarkLevel = -55;
            NetMonActivity mContext = NetMonActivity.mContext;
            myPhoneStateListener = NetMonActivity.getRadio();

            if (myPhoneStateListener != null) {
                if (myPhoneStateListener.getPhoneType() == myPhoneStateListener.LTE)
                    rxmin = -140;
                else
                    rxmin = -120;
                if (myPhoneStateListener.getPhoneType() == myPhoneStateListener.LTE)
                    rxmax = -40;
                else
                    rxmax = -45;

                sstrengthHistoryPlot.setRangeBoundaries(rxmin, rxmax, BoundaryMode.FIXED);

                if (myPhoneStateListener.getPhoneType() == myPhoneStateListener.GSM)
                    redMarkLevel = -100;
                else {
                    if (myPhoneStateListener.getPhoneType() == myPhoneStateListener.LTE)
                        redMarkLevel = -120;
                    else
                        redMarkLevel = -105;
                }

                YValueMarker redMark = new YValueMarker(redMarkLevel, "", new XPositionMetric(3, XLayoutStyle.ABSOLUTE_FROM_LEFT), Color.MAGENTA, Color.MAGENTA);
                redMark.getTextPaint().setTextSize(PixelUtils.spToPix(12));
                sstrengthHistoryPlot.addMarker(redMark);

                YValueMarker greenMark = new YValueMarker(greenMarkLevel, "", new XPositionMetric(3, XLayoutStyle.ABSOLUTE_FROM_LEFT), Color.GREEN, Color.GREEN);
                greenMark.getTextPaint().setTextSize(PixelUtils.spToPix(12));
                sstrengthHistoryPlot.addMarker(greenMark);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats the serving cell id by network. UMTS splits cid with HIWORD and LOWORD. LTE splits
     * it into bits 8..27 and bits 0..7, so cid 0x1234567 gives 74565 and 103. Other types print
     * cid whole.
     */
    private String getServingCell(int cellNetwork, long cid) {

        if (cellNetwork == myPhoneStateListener.UMTS) {
            return StyledResourceHelper.GetStyledString(mContext, R.string.umtsCid_format, myPhoneStateListener.HIWORD(cid), myPhoneStateListener.LOWORD(cid)).toString();
        } else if (cellNetwork == myPhoneStateListener.LTE) {
            return StyledResourceHelper.GetStyledString(mContext, R.string.lteCid_format, ((cid >>> 8) & 0xfffff), cid & 0xff).toString();
        } else {
            return StyledResourceHelper.GetStyledString(mContext, R.string.gsmCid_format, cid).toString();
        }

    }

    /**
     * Neighbours are labelled with the PSC format for UMTS, the PCI format for LTE and the plain
     * cid format otherwise. Callers pass the serving network's type, not the neighbour's own.
     */
    private String getNeighbourCell(int cellNetwork, long cid) {

        if (cellNetwork == myPhoneStateListener.UMTS) {
            return StyledResourceHelper.GetStyledString(mContext, R.string.umtsPcs_format, cid).toString();
        } else if (cellNetwork == myPhoneStateListener.LTE) {
            return StyledResourceHelper.GetStyledString(mContext, R.string.ltePci_format, cid).toString();
        } else {
            return StyledResourceHelper.GetStyledString(mContext, R.string.gsmCid_format, cid).toString();
        }
    }

    /**
     * Adds one sample per tick. The serving value goes into mainSignalHistory. Then exactly one
     * block, chosen by API level, fills the neighbour slots: mNeighCell before KitKat, mNeighCell2
     * from KitKat on. A list is always trimmed before it is appended to.
     */
    public void update() {

        // With ASU 0 or 99 the whole tick is dropped. No list grows and chartCount stays put,
        // which keeps the serving and neighbour histories in step by index.
        if (myPhoneStateListener == null || myPhoneStateListener.mSignalStrengthAsu == 0 || myPhoneStateListener.mSignalStrengthAsu == 99)
            return;

        setRange();
        // Trim before append: at 21 entries the oldest is dropped and the new one added, leaving
        // 21.
        if (mainSignalHistory.size() > HISTORY_SIZE)
            mainSignalHistory.removeFirst();

        // LTE plots RSRP, while other types plot the dBm strength.
        if (myPhoneStateListener.getPhoneType() != myPhoneStateListener.LTE)
            mainSignalHistory.addLast(myPhoneStateListener.mSignalStrengthDbm);
        else if (myPhoneStateListener.getPhoneType() == myPhoneStateListener.LTE)
            mainSignalHistory.addLast(myPhoneStateListener.mLteRsrp);
        else
            mainSignalHistory.addLast(mainSignalHistory.getLast());

        // The cell id is narrowed with intValue before it is formatted.
        mainSignalSeries.setTitle(getServingCell(myPhoneStateListener.getPhoneType(), myPhoneStateListener.mCellId.intValue()));
        mainSignalSeries.setModel(mainSignalHistory, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY);
        try {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

                // With no neighbour data, every slot gets a null so the five lines keep scrolling
                // in step with the serving line. Each slot also gets its default N1..N5 title
                // back.
                if (myPhoneStateListener.mNeighCell == null || myPhoneStateListener.mNeighCell.size() <= 0) {
                    for (int i = 0; i < 5; i++) {
                        if (hNeigbour[i].size() > HISTORY_SIZE)
                            hNeigbour[i].removeFirst();
                        hNeigbour[i].addLast(null);
                        hSeries[i].setModel(hNeigbour[i], SimpleXYSeries.ArrayFormat.Y_VALS_ONLY);
                        hSeries[i].setTitle(neighbourNames[i]);
                    }
                } else if (myPhoneStateListener.mNeighCell.size() != 0 && myPhoneStateListener.getPhoneType() != myPhoneStateListener.CDMA) {

                    // At most five neighbours are shown, and entries past index 4 are ignored.
                    int max = myPhoneStateListener.mNeighCell.size() > 5 ? 5 : myPhoneStateListener.mNeighCell.size();

                    for (int i = 0; i < max; i++) {
                        if (hNeigbour[i].size() > HISTORY_SIZE)
                            hNeigbour[i].removeFirst();
                        if ((myPhoneStateListener.getPhoneType() == myPhoneStateListener.GSM) || (myPhoneStateListener.getPhoneType() == myPhoneStateListener.CDMA)) {
                            // An id of -1 is treated as unknown, so the slot gets a null and its
                            // default name.
                            if (myPhoneStateListener.mNeighCell.get(i).getCid() != -1) {
                                // The reported value is mapped with 2 * x - 113, so 20 gives -73
                                // dBm.
                                hNeigbour[i].addLast(myPhoneStateListener.mNeighCell.get(i).getRssi() * 2 - 113);
                                hSeries[i].setModel(hNeigbour[i], SimpleXYSeries.ArrayFormat.Y_VALS_ONLY);
                                hSeries[i].setTitle(getNeighbourCell(myPhoneStateListener.getPhoneType(), myPhoneStateListener.mNeighCell.get(i).getCid()));
                            } else {
                                hNeigbour[i].addLast(null);
                                hSeries[i].setModel(hNeigbour[i], SimpleXYSeries.ArrayFormat.Y_VALS_ONLY);
                                hSeries[i].setTitle(neighbourNames[i]);
                            }
                        } else if (myPhoneStateListener.getPhoneType() == myPhoneStateListener.UMTS) {
                            // UMTS neighbours are checked and titled by PSC rather than cid.
                            if (myPhoneStateListener.mNeighCell.get(i).getPsc() != -1) {

                                hNeigbour[i].addLast(myPhoneStateListener.mNeighCell.get(i).getRssi() * 2 - 113);
                                hSeries[i].setModel(hNeigbour[i], SimpleXYSeries.ArrayFormat.Y_VALS_ONLY);
                                hSeries[i].setTitle(getNeighbourCell(myPhoneStateListener.getPhoneType(), myPhoneStateListener.mNeighCell.get(i).getPsc()));
                            } else {
                                hNeigbour[i].addLast(null);
                                hSeries[i].setModel(hNeigbour[i], SimpleXYSeries.ArrayFormat.Y_VALS_ONLY);
                                hSeries[i].setTitle(neighbourNames[i]);
                            }
                        } else if (myPhoneStateListener.getPhoneType() == myPhoneStateListener.LTE) {
                            // LTE entries are also checked by getPsc, and the value is shown
                            // through the PCI format.
                            if (myPhoneStateListener.mNeighCell.get(i).getPsc() != -1) {
                                hNeigbour[i].addLast(myPhoneStateListener.mNeighCell.get(i).getRssi() * 2 - 113);
                                hSeries[i].setModel(hNeigbour[i], SimpleXYSeries.ArrayFormat.Y_VALS_ONLY);
                                hSeries[i].setTitle(getNeighbourCell(myPhoneStateListener.getPhoneType(), myPhoneStateListener.mNeighCell.get(i).getPsc()));
                            } else {
                                hNeigbour[i].addLast(null);
                                hSeries[i].setModel(hNeigbour[i], SimpleXYSeries.ArrayFormat.Y_VALS_ONLY);
                                hSeries[i].setTitle(neighbourNames[i]);
                            }
                        }
                    }
                    // every listed cell filled one slot, blank the rest
                    int remaining = myPhoneStateListener.mNeighCell.size() > 5 ? 5 : myPhoneStateListener.mNeighCell.size();
                    for (int i = remaining; i < 5; i++) {
                        if (hNeigbour[i].size() > HISTORY_SIZE)
                            hNeigbour[i].removeFirst();
                        hNeigbour[i].addLast(null);
                        hSeries[i].setModel(hNeigbour[i], SimpleXYSeries.ArrayFormat.Y_VALS_ONLY);
                        hSeries[i].setTitle(neighbourNames[i]);
                    }
                }
            }//<19

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                // This is the same gap filling as the pre-KitKat block, used when mNeighCell2 is
                // empty.
                if (myPhoneStateListener.mNeighCell2 == null || myPhoneStateListener.mNeighCell2.size() <= 0) {
                    for (int i = 0; i < 5; i++) {
                        if (hNeigbour[i].size() > HISTORY_SIZE)
                            hNeigbour[i].removeFirst();
                        hNeigbour[i].addLast(null);
                        hSeries[i].setModel(hNeigbour[i], SimpleXYSeries.ArrayFormat.Y_VALS_ONLY);
                        hSeries[i].setTitle(neighbourNames[i]);
                    }
                } else {

                    int i = 0;
                    // the first entry is the serving cell and is skipped
                    for (Neighboring thisCell : myPhoneStateListener.mNeighCell2) {
                        // The check uses equals, so any later entry equal to the first is skipped
                        // too and takes no slot.
                        if (thisCell.equals(myPhoneStateListener.mNeighCell2.get(0))) {
                            continue;
                        }
                        // i counts the slots filled so far, so the n-th non-serving entry goes to
                        // slot n - 1.
                        if (hNeigbour[i].size() > HISTORY_SIZE) {
                            hNeigbour[i].removeFirst();
                        }
                        // Here the branch follows each entry's own network, and rssiDbm is used as
                        // given, without the 2 * x - 113 mapping of the pre-KitKat block.
                        if ((thisCell.network == myPhoneStateListener.GSM) || (thisCell.network == myPhoneStateListener.CDMA)) {
                            if (thisCell.cid != -1) {
                                hNeigbour[i].addLast(thisCell.rssiDbm);
                                hSeries[i].setModel(hNeigbour[i], SimpleXYSeries.ArrayFormat.Y_VALS_ONLY);
                                hSeries[i].setTitle(getNeighbourCell(myPhoneStateListener.getPhoneType(), thisCell.cid));
                            } else {
                                hNeigbour[i].addLast(null);
                                hSeries[i].setModel(hNeigbour[i], SimpleXYSeries.ArrayFormat.Y_VALS_ONLY);
                                hSeries[i].setTitle(neighbourNames[i]);
                            }
                        } else if (thisCell.network == myPhoneStateListener.UMTS) {
                            if (thisCell.umts_psc != -1) {
                                hNeigbour[i].addLast(thisCell.rssiDbm);
                                hSeries[i].setModel(hNeigbour[i], SimpleXYSeries.ArrayFormat.Y_VALS_ONLY);
                                hSeries[i].setTitle(getNeighbourCell(myPhoneStateListener.getPhoneType(), thisCell.umts_psc));
                            } else {
                                hNeigbour[i].addLast(null);
                                hSeries[i].setModel(hNeigbour[i], SimpleXYSeries.ArrayFormat.Y_VALS_ONLY);
                                hSeries[i].setTitle(neighbourNames[i]);
                            }
                        } else if (thisCell.network == myPhoneStateListener.LTE) {
                            if (thisCell.lte_pci != -1) {
                                // The sign is forced negative whatever sign rssiDbm has, so 95 and
                                // -95 both give -95.
                                hNeigbour[i].addLast(Math.abs(thisCell.rssiDbm) * -1);
                                hSeries[i].setModel(hNeigbour[i], SimpleXYSeries.ArrayFormat.Y_VALS_ONLY);
                                hSeries[i].setTitle(getNeighbourCell(myPhoneStateListener.getPhoneType(), thisCell.lte_pci));
                            } else {
                                hNeigbour[i].addLast(null);
                                hSeries[i].setModel(hNeigbour[i], SimpleXYSeries.ArrayFormat.Y_VALS_ONLY);
                                hSeries[i].setTitle(neighbourNames[i]);
                            }
                        }
                        // The loop stops once five slots are used.
                        if (++i >= 5) {
                            break;
                        }
                    }
                    // Subtracting 1 excludes the serving entry. A list of 3 fills slots 0 and 1
                    // and blanks 2 to 4, and a list of 6 or more fills all five.
                    int remaining = myPhoneStateListener.mNeighCell2.size() > 5 ? 5 : (myPhoneStateListener.mNeighCell2.size() - 1);
                    for (i = remaining; i < 5; i++) {
                        if (hNeigbour[i].size() > HISTORY_SIZE)
                            hNeigbour[i].removeFirst();
                        hNeigbour[i].addLast(null);
                        hSeries[i].setModel(hNeigbour[i], SimpleXYSeries.ArrayFormat.Y_VALS_ONLY);
                        hSeries[i].setTitle(neighbourNames[i]);
                    }
                }
            }

            // Capped at 21 so the count stays bounded. Reaching 21 means the lists are full, and
            // from then on the x labels are recomputed.
            if (chartCount < HISTORY_SIZE + 1) {
                chartCount++;
            }
            // The redraw reads all six series models, so it comes after every slot has been
            // updated.
            sstrengthHistoryPlot.redraw();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Titles restored whenever a slot has no cell on a tick.
     */
    String[] neighbourNames = {"N1", "N2", "N3", "N4", "N5"};

    @SuppressLint("SimpleDateFormat")
    public class myXLabelFormat extends Format {
        @Override
        public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {
            if (isFirsTimeDomainValue || chartCount > HISTORY_SIZE) {
                Date date = new Date();
                // mm:ss has no hour field, so the labels wrap every hour.
                SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");

                for (int i = 0; i <= HISTORY_SIZE; i++) {
                    timeLine[i] = sdf.format(date);
                    date.setTime(date.getTime() + 1000);
                }

            }
            // The domain value's text is parsed and rounded, so 5.0 gives index 5 and reads
            // timeLine[5], the time 5 s after the labels were computed. The fixed domain
            // 0..HISTORY_SIZE keeps the index inside the array.
            int i = Math.round(Float.parseFloat(object.toString()));
            String label = timeLine[i];
            buffer.append(label);
            isFirsTimeDomainValue = false;

            return buffer;
        }

        @Override
        public Object parseObject(String string, ParsePosition position) {
            // Reverse lookup: returns the Integer index of a label in timeLine, or -1 when it is
            // absent. position is neither read nor advanced.
            return java.util.Arrays.asList(timeLine).indexOf(string);
        }

    }

    /**
     * Sized in onCreateView, then filled and read by myXLabelFormat.
     */
    private String[] timeLine;
    private Context mContext = null;

    /**
     * The loop only triggers progress updates. All plot work happens in onProgressUpdate through
     * update.
     */
    public class ShowInfo extends ThreadedAsyncTask {

        Neighbours mNeighbours;
        /**
         * Milliseconds between progress updates, so 1000 gives one sample attempt per second.
         */
        public int interval;

        public ShowInfo(Neighbours frame) {
            mNeighbours = frame;
            interval = 1000;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The do-while publishes at least once before checking its condition. It ends when the
            // fragment clears mbShowInfo or a newer task replaces mShowInfoTask, and both are
            // checked after each sleep.
            do {
                try {
                    publishProgress();
                    Thread.sleep(interval);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            while (mbShowInfo && mShowInfoTask == this);
            return null;
        }

        @Override
        public void onProgressUpdate(Object[] values) {
            // The radio may not exist when the task starts, so it is picked up here on the first
            // tick where it is available. Until then update returns at once.
            if (NetMonActivity.getRadio() != null && myPhoneStateListener == null)
                myPhoneStateListener = NetMonActivity.getRadio();
            update();
        }
    }
}
