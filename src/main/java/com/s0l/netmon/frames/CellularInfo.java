/*
 * Shows the serving cell's radio details, the data network type, the operator, a cell address
 * taken from one of two local databases, the neighbouring cells and live up/down throughput. One
 * shared instance is kept through a lazy double-checked getter. onResume starts two background
 * loops: ShowInfo publishes about once per second, and its progress handler fetches the radio
 * listener from NetMonActivity once and calls refreshInfo, which reads the listener's public
 * fields and rewrites the views. SpeedInfo samples TrafficStats totals across a one-second sleep
 * and posts kbit/s figures to the UL/DL labels. Each loop runs only while its volatile flag is set
 * and it is still the current task; onPause and onDestroy clear both flags.
 */
package com.s0l.netmon.frames;

import android.app.Fragment;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.s0l.netmon.NetMonActivity;
import com.s0l.netmon.R;
import com.s0l.netmon.database.cellsDB.clf.CLFCellsDBAdapter;
import com.s0l.netmon.database.cellsDB.find.CellsDBAdapter;
import com.s0l.netmon.radioinfo.HolderNeighbour;
import com.s0l.netmon.radioinfo.MyRadioInfo;
import com.s0l.netmon.radioinfo.Neighboring;
import com.s0l.netmon.tools.StyledResourceHelper;
import com.s0l.netmon.tools.ThreadedAsyncTask;
import com.s0l.netmon.widgets.MySStrength;

public class CellularInfo extends Fragment {

	/**
	 * Volatile so that double-checked locking in getInstance never hands out a reference to a
	 * partly constructed fragment.
	 */
	private static volatile CellularInfo instance = null;
	
	/**
	 * Source of every displayed radio value. It stays null until ShowInfo copies
	 * NetMonActivity.getRadio() into it, and refreshInfo does nothing while it is null.
	 */
	public MyRadioInfo myPhoneStateListener;
	
	/**
	 * The first null check avoids locking once the instance exists. The second check, inside the
	 * lock, stops two threads that both saw null from each creating a fragment.
	 */
	public static CellularInfo getInstance() {
	    if(instance == null) {
	        synchronized(CellularInfo.class) {
	            if(instance == null) {
	            	instance = new CellularInfo();
	            }
	        }
	    }
	    return instance;
	}
	
	/**
	 * Bound in onCreateView, like all view fields here. refreshInfo uses this one as a status
	 * line: it shows the no-service or no-data-service text, and it is hidden while in service.
	 */
	public TextView phoneType = null; //GSM/CDMA/etc
	public TextView currentNetworkType = null; // network type GPRS/UMTS/HSPA/LTE/etc.
	public TextView mccmnc = null; //String of mcc/mnc
	public TextView operator = null; // operator name. Has sign for roaming
	public TextView address = null; // address of cell first
	

	
	public TextView cid = null; //gsm,umts,lte
	public TextView lac = null; //gsm,umts,lte
	/**
	 * Shared slot: BER for GSM, CDMA and unknown types, PSC for UMTS, PCI for LTE.
	 */
	public TextView ber_psc = null;//BER/Pcs/PCI
	/**
	 * Shows EcIo for UMTS and TA for LTE when a KitKat neighbour list exists, and is hidden in
	 * those branches otherwise.
	 */
	public TextView ta_ecno = null;//Ta/EcNo
	public TextView rsrp = null;
	
	public TextView rsrq = null;
	public TextView snr = null;
	public TextView cqi = null;
	public TextView rssi = null;
	
	public TextView neighboring = null; //neighbouring cells
	public LinearLayout neighbRoot = null;
	public TextView tvUL = null; //speed UL/DL
	public TextView tvDL = null;
	
	public Button dataTypeUp;// data mode UP
	public Button dataTypeDown;// data mode Down
	
	public LinearLayout tableRowLTE = null; //LTE rows
	public MySStrength progressBarSStrength= null;//Progress Bar s strength
	/**
	 * Red, yellow and green, filled in onCreateView. The same array drives the main strength bar
	 * and every neighbour row.
	 */
	int[] colors = new int[3];
	
	private View mView;
	private Context mContext = null;
	
	public boolean isDebug = false; //is debug
	
	public CellsDBAdapter mCellsDBAdapter = null;
	public CLFCellsDBAdapter mCellsCLFDBAdapter = null;
	
	/**
	 * Read by the ShowInfo worker thread and cleared from lifecycle callbacks, hence volatile.
	 */
	public volatile boolean mbShowInfo = false;
	/**
	 * Holds the newest ShowInfo. Older tasks see that they no longer match and leave their loop.
	 */
	volatile ShowInfo mShowInfoTask;
	public class ShowInfo extends ThreadedAsyncTask {
		CellularInfo mCellularInfo;
		public ShowInfo(CellularInfo frame) {
			mCellularInfo = frame;
			// Milliseconds passed to Thread.sleep, so 1000 gives one screen refresh per second.
			interval = 1000;
		}
		public int interval;
		@Override
		protected Object doInBackground(Object... params) {
			
			// This is do-while, so one refresh is always published even if mbShowInfo is already
			// false. After the flag is cleared or a newer task started, the loop ends only after
			// its current sleep.
			do{
	        	try {
	        		// Publishing before sleeping makes the first refresh immediate rather than a
	        		// second after resume.
	        		this.publishProgress();
					Thread.sleep(interval);
				}
	        	catch (Exception e) {
	        		// An exception, such as an interrupted sleep, is only printed. The loop then
	        		// re-checks its condition and may carry on.
	        		e.printStackTrace();
				}
        	}
         	while(mbShowInfo && mShowInfoTask == this);
         	
			return null;
		}
		
		 @Override
		    public void onProgressUpdate(Object[] values) {
			 
			 // The listener is taken only once. Later calls keep the same object even if
			 // NetMonActivity later returns a different one.
			 if((NetMonActivity.getRadio() != null) &&  (CellularInfo.this.myPhoneStateListener == null))
				 CellularInfo.this.myPhoneStateListener = NetMonActivity.getRadio();
			 CellularInfo.this.refreshInfo();
		    }
	}
 
	/**
	 * Returns the upper-cased type name joined to the SSID by a dash when the active network is
	 * Wi-Fi. It returns an empty string when there is no active network, the type is not Wi-Fi, or
	 * any call throws.
	 */
	public String isWiFiConnected()
	{
		String str_wifi = "";
		try{
	        ConnectivityManager conManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
	        // No active network at all, for example in airplane mode, yields the empty result
	        // straight away.
	        if (networkInfo == null) return "";
	        String typeName = networkInfo.getTypeName().toUpperCase();
	        if(typeName.equalsIgnoreCase("wifi")){
	        	WifiManager wifimanager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
	        	WifiInfo wifiInfo = wifimanager.getConnectionInfo();
	        	// The SSID is used as WifiManager returns it, so it may include quotes.
	        	str_wifi = typeName+"-"+wifiInfo.getSSID();
	        }
		}
		catch (Exception e) {
		}
		
		// If an exception was swallowed before the assignment, this is still the initial empty
		// string.
		return str_wifi;
	}
	

	/**
	 * Converts Data Netinfo code to string
	 */
	public final String NetworkType(int net) {
		
		// An active Wi-Fi network takes precedence: the cellular type code is then ignored and the
		// label shows the Wi-Fi name instead.
		String res = isWiFiConnected();
		
		if(!TextUtils.isEmpty(res))
			return res;
			
		switch (net) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
			res = "GPRS";
			break;
		case TelephonyManager.NETWORK_TYPE_EDGE:
			res = "EDGE";
			break;
		case TelephonyManager.NETWORK_TYPE_UMTS:
			res = "UMTS";
			break;
		case TelephonyManager.NETWORK_TYPE_HSDPA:
			res = "HSDPA";
			break;
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			res = "HSUPA";
			break;
		case TelephonyManager.NETWORK_TYPE_HSPA:
			res = "HSPA";
			break;
		case TelephonyManager.NETWORK_TYPE_LTE:
			res = "LTE";
			break;
		case TelephonyManager.NETWORK_TYPE_CDMA:
			res = "CDMA (IS95A/IS95B)";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			res = "EVDO_0";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
			res = "EVDO_A";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
			res = "EVDO_B";
			break;
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			res = "1xRTT";
			break;
		case TelephonyManager.NETWORK_TYPE_EHRPD:
			res = "eHRPD";
			break;
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			res = "HSPA+";
			break;
		case TelephonyManager.NETWORK_TYPE_IDEN:
			res = "iDen";
			break;
		// Any code not listed above, including NETWORK_TYPE_UNKNOWN, shows as four dashes.
		default:
			res = "----";
		}
		return res;
	}
	
	/**
	 * Refresh data on screen
	 */
	public void refreshInfo(){
		
 		// Skipped until the listener is known and while the fragment is hidden, so the view fields
 		// are bound whenever the rest runs.
 		if (myPhoneStateListener == null || !isVisible())
 			return;
		
 		// Service is assumed only when ASU is neither 0 nor 99. For example, ASU 99 takes this
 		// branch: it shows the no-service text on two lines, hides the neighbour area and skips
 		// every other update.
 		if (!(myPhoneStateListener.mSignalStrengthAsu != 0 & myPhoneStateListener.mSignalStrengthAsu != 99 ))
		{
			phoneType.setLines(2);
			phoneType.setText(R.string.phone_no_service);
			phoneType.setVisibility(View.VISIBLE);
			HideGUI();
			return;
		}
 		
 		// This stays hidden while in service; the no-service and unknown-type branches show it again.
 		phoneType.setVisibility(View.GONE);
 		
		// The type code is passed through NetworkType, so a Wi-Fi connection replaces the cellular
		// type here.
		currentNetworkType.setText(StyledResourceHelper.GetStyledString(mContext,R.string.datainfo_format,
				NetworkType(myPhoneStateListener.mCurrentDataNetworkType)));

		// Updates the up/down activity icons from the listener's connection state and direction.
		ShowData(); //direct data
 		
		// An MCC of -1 marks that no numeric MCC/MNC was parsed, so the raw combined string is
		// shown instead.
		if (myPhoneStateListener.mMcc != -1)
			mccmnc.setText(	StyledResourceHelper.GetStyledString(mContext,R.string.operatormccmnc_format, myPhoneStateListener.mMcc, myPhoneStateListener.mMnc));
		else
			mccmnc.setText("MCC/MNC = " + myPhoneStateListener.mMccmnc); //no mcc/mnc as Int
		
		// Roaming appends " (R)" to the operator name. The non-roaming text gets a leading space
		// instead.
		if (myPhoneStateListener.mRoaming)
			operator.setText(StyledResourceHelper.GetStyledString(mContext,R.string.operinfo_format, myPhoneStateListener.mOperator + " (R)")); //if R roaming
		else
			operator.setText(StyledResourceHelper.GetStyledString(mContext,R.string.operinfo_format, " " + myPhoneStateListener.mOperator));

		// GSM and CDMA share one display path: plain LAC, CID and BER, with the LTE table hidden.
		if ((myPhoneStateListener.getPhoneType() == myPhoneStateListener.GSM) || 
			(myPhoneStateListener.getPhoneType() == myPhoneStateListener.CDMA) 
			){ //GSM/CDMA

			tableRowLTE.setVisibility(View.GONE); //row LTE invisible
			
			lac.setText(StyledResourceHelper.GetStyledString(mContext,R.string.gsmLac_format, myPhoneStateListener.mLac));
			cid.setText(StyledResourceHelper.GetStyledString(mContext,R.string.gsmCid_format, myPhoneStateListener.mCellId));
			
			ber_psc.setVisibility(View.VISIBLE);
			ber_psc.setText(StyledResourceHelper.GetStyledString(mContext,R.string.gsmBer_format, myPhoneStateListener.mGsmBitErrorRate));
			
			// From KitKat on, the first mNeighCell2 entry is treated as the serving cell. Its LAC
			// and CID replace the listener's values unless they are -1.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			{
				if(myPhoneStateListener.mNeighCell2 != null && myPhoneStateListener.mNeighCell2.size() > 0){
					Neighboring thisCell = myPhoneStateListener.mNeighCell2.get(0);
					
					if (thisCell.lac_tac != -1)
						lac.setText(
								StyledResourceHelper.GetStyledString(mContext,R.string.gsmLac_format, 
							         thisCell.lac_tac));

					if (thisCell.cid != -1)
						cid.setText(
								StyledResourceHelper.GetStyledString(mContext,R.string.gsmCid_format, 
						        		 thisCell.cid));
				}
			}
		}
		else if (myPhoneStateListener.getPhoneType() == myPhoneStateListener.UMTS) 	{ //UMTS
			tableRowLTE.setVisibility(View.GONE);
			
			lac.setText(StyledResourceHelper.GetStyledString(mContext,R.string.gsmLac_format, myPhoneStateListener.mLac));
			// The UMTS CID label takes two numbers, the HIWORD and the LOWORD of mCellId.
			cid.setText(StyledResourceHelper.GetStyledString(mContext,
					R.string.umtsCid_format, 
					myPhoneStateListener.HIWORD(myPhoneStateListener.mCellId),
					myPhoneStateListener.LOWORD(myPhoneStateListener.mCellId)
					));
			
			ber_psc.setVisibility(View.VISIBLE);
			ber_psc.setText(StyledResourceHelper.GetStyledString(mContext,R.string.umtsPcs_format, myPhoneStateListener.mPsc));

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && myPhoneStateListener.mNeighCell2 != null && myPhoneStateListener.mNeighCell2.size() > 0) {
				Neighboring thisCell = myPhoneStateListener.mNeighCell2.get(0);
				
				ta_ecno.setVisibility(View.VISIBLE);
				// EcIo from the serving-cell entry, printed with the BER format. The values -1 and
				// 99 are replaced by "---".
				ta_ecno.setText(StyledResourceHelper.GetStyledString(mContext,R.string.gsmBer_format,
						(thisCell.evdoEcIo != -1 && thisCell.evdoEcIo != 99) ? thisCell.evdoEcIo : "---"));
				
				if (thisCell.lac_tac != -1)
					lac.setText(StyledResourceHelper.GetStyledString(mContext,R.string.gsmLac_format,
						thisCell.lac_tac));
				
				// Unlike the GSM path, a CID of 0 is also rejected here, so the HIWORD/LOWORD pair
				// of mCellId stays on screen.
				if(thisCell.cid != -1 && thisCell.cid != 0)
					cid.setText(
							StyledResourceHelper.GetStyledString(mContext,R.string.umtsCid_format,
							myPhoneStateListener.HIWORD(thisCell.cid),
							myPhoneStateListener.LOWORD(thisCell.cid)
							));
				if(thisCell.umts_psc != -1)
					ber_psc.setText(
							StyledResourceHelper.GetStyledString(mContext,R.string.umtsPcs_format, 
								thisCell.umts_psc));
			}
			else {
				ta_ecno.setVisibility(View.GONE);
			}
		}
		else if (myPhoneStateListener.getPhoneType() == myPhoneStateListener.LTE) { //LTE 
			tableRowLTE.setVisibility(View.VISIBLE);
			
			lac.setText(
					StyledResourceHelper.GetStyledString(mContext,R.string.lteTac_format,
							myPhoneStateListener.mLac));
			
			// The 20 bits above the low byte and the low 8 bits are shown separately. For example,
			// 0x01234A05 displays as 74570 and 5.
			int cid_ = myPhoneStateListener.mCellId;
			cid.setText(
					StyledResourceHelper.GetStyledString(mContext,R.string.lteCid_format,
						(cid_ >>> 8) & 0xFFFFF, cid_ & 0xFF));
			
			rsrp.setText(StyledResourceHelper.GetStyledString(mContext,R.string.lte_format_rsrp,
					myPhoneStateListener.mLteRsrp));
			rsrq.setText(StyledResourceHelper.GetStyledString(mContext,R.string.lte_format_rsrq,
					myPhoneStateListener.mLteRsrq));
			// The raw SNR is divided by 10, so a raw 125 shows as 12.5.
			snr.setText(StyledResourceHelper.GetStyledString(mContext,R.string.lte_format_snr,
					myPhoneStateListener.mLteRssnr/10.0f));
			// Integer.MAX_VALUE is treated as "no CQI reported" and shown as "---".
			cqi.setText(StyledResourceHelper.GetStyledString(mContext,R.string.lte_format_cqi,
					myPhoneStateListener.mLteCqi >= Integer.MAX_VALUE ? "---" : myPhoneStateListener.mLteCqi)); 
			
			// Converts ASU to dBm as asu*2-113; for example, ASU 20 gives -73.
			rssi.setText(StyledResourceHelper.GetStyledString(mContext,R.string.lte_format_rssi, 
					myPhoneStateListener.mLteSignalStrength * 2 -113));

			// PCI and TA come only from the KitKat serving-cell entry. Without it both labels are
			// hidden. A TA of -1 shows as "---".
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && myPhoneStateListener.mNeighCell2 != null && myPhoneStateListener.mNeighCell2.size() > 0) {
				Neighboring thisCell = myPhoneStateListener.mNeighCell2.get(0);

				ber_psc.setVisibility(View.VISIBLE);
				ta_ecno.setVisibility(View.VISIBLE);
				
				ber_psc.setText(
						StyledResourceHelper.GetStyledString(mContext,R.string.ltePci_format,
						thisCell.lte_pci));
				ta_ecno.setText(
						StyledResourceHelper.GetStyledString(mContext,R.string.lteTa_format,
					thisCell.lte_ta == -1 ? "---" : thisCell.lte_ta));
				
			} else {
				ber_psc.setVisibility(View.GONE);
				ta_ecno.setVisibility(View.GONE);
			
			}
		}
		else { //UNKNOWN
			// An unrecognised phone type still fills LAC, CID and BER in GSM form, alongside the
			// no-data-service status text.
			tableRowLTE.setVisibility(View.GONE);
			
			phoneType.setVisibility(View.VISIBLE);
			phoneType.setText(R.string.phone_no_data_service);
			
			lac.setText(
					StyledResourceHelper.GetStyledString(mContext,R.string.gsmLac_format, 
					myPhoneStateListener.mLac));
			cid.setText(
					StyledResourceHelper.GetStyledString(mContext,R.string.gsmCid_format,
					myPhoneStateListener.mCellId));
			ber_psc.setVisibility(View.VISIBLE);
			ber_psc.setText(
					StyledResourceHelper.GetStyledString(mContext,R.string.gsmBer_format, 
					myPhoneStateListener.mGsmBitErrorRate));
		}
		
		if(myPhoneStateListener.getPhoneType() == myPhoneStateListener.LTE)
		{
			// LTE maps RSRP onto the 0..31 bar as abs(rsrp+140)/3 with integer division. For
			// example, -95 dBm gives 45/3 = 15, and -140 dBm gives 0.
			progressBarSStrength.setProgress(Math.abs((myPhoneStateListener.mLteRsrp + 140) )/ 3);
			progressBarSStrength.setText(String.valueOf(myPhoneStateListener.mLteRsrp)+" dBm");
		}
		else {
			// Other types feed ASU directly, which matches the bar's maximum of 31 set in
			// onCreateView.
			progressBarSStrength.setProgress(Math.abs(myPhoneStateListener.mSignalStrengthAsu));
			progressBarSStrength.setText(String.valueOf(myPhoneStateListener.mSignalStrengthDbm) + " dBm");
		}
		
		
		// Address lookup order: the CLF database keyed by network type, then the second database
		// keyed by CID alone, then an empty label.
		boolean addressFounded = false; //no address
		if(mCellsCLFDBAdapter != null) {
			if ((myPhoneStateListener.getPhoneType() == myPhoneStateListener.GSM) || 
			(myPhoneStateListener.getPhoneType() == myPhoneStateListener.CDMA) 
			){ //GSM/CDMA
				// For GSM/CDMA the first key is -1 and the second is the full cell id. The phone
				// type is the third key.
				if(mCellsCLFDBAdapter.isCellsDBHasAddress(-1L, (long)myPhoneStateListener.mCellId, (long)myPhoneStateListener.getPhoneType()))
				{
					address.setText(StyledResourceHelper.GetStyledString(mContext,R.string.adress_format,
							mCellsCLFDBAdapter.getCellDBAddress(-1L, (long)myPhoneStateListener.mCellId, (long)myPhoneStateListener.getPhoneType())));
					addressFounded = true;
				}
			
			}
			else if (myPhoneStateListener.getPhoneType() == myPhoneStateListener.UMTS) 	{ //UMTS
				// UMTS looks up by the same HIWORD/LOWORD pair that is shown in the CID label.
				if(mCellsCLFDBAdapter.isCellsDBHasAddress(myPhoneStateListener.HIWORD(myPhoneStateListener.mCellId), myPhoneStateListener.LOWORD(myPhoneStateListener.mCellId), (long)myPhoneStateListener.getPhoneType()))
				{
					address.setText(StyledResourceHelper.GetStyledString(mContext,R.string.adress_format,
							mCellsCLFDBAdapter.getCellDBAddress(
							myPhoneStateListener.HIWORD(myPhoneStateListener.mCellId), 
							myPhoneStateListener.LOWORD(myPhoneStateListener.mCellId), 
							(long)myPhoneStateListener.getPhoneType()
							)));
					addressFounded = true;
				}
			}
			else if (myPhoneStateListener.getPhoneType() == myPhoneStateListener.LTE) { //LTE 
				// LTE passes the low 8 bits first and the 20-bit field second. For 0x01234A05 that
				// is 5, then 74570.
				if(mCellsCLFDBAdapter.isCellsDBHasAddress(
						(long)(myPhoneStateListener.mCellId & 0xFF),
						 (long)((myPhoneStateListener.mCellId >>> 8) & 0xFFFFF), 
						 (long)myPhoneStateListener.getPhoneType()
						 ))
				{
					address.setText(StyledResourceHelper.GetStyledString(mContext,R.string.adress_format,
							mCellsCLFDBAdapter.getCellDBAddress(
							(long)(myPhoneStateListener.mCellId & 0xFF),
							 (long)((myPhoneStateListener.mCellId >>> 8) & 0xFFFFF), 
							 (long)myPhoneStateListener.getPhoneType()	
							)));
					addressFounded = true;
				}
			}
		}
		
			
		// Fallback used only when the CLF adapter is absent or has no entry for this cell.
		if(!addressFounded) {
			if (mCellsDBAdapter != null) {
				if(mCellsDBAdapter.isCellsDBHasAddress((long)myPhoneStateListener.mCellId)) {
					address.setText(StyledResourceHelper.GetStyledString(mContext,R.string.adress_format,
							mCellsDBAdapter.getCellDBAddress((long)myPhoneStateListener.mCellId)));
					addressFounded = true;
				}
			}
		}

		//no address
		if(!addressFounded)
		{
			// Cleared so that an address found for a previous cell does not stay on screen.
			address.setText("");
		}

		// Makes the neighbour area visible and removes every old row, so the list below is rebuilt
		// from scratch on each refresh.
		ShowGUI2();
		
		// Pre-KitKat path uses the NeighboringCellInfo list and is skipped for CDMA. A new row
		// view is inflated for every cell on every refresh.
		if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) && (myPhoneStateListener.mNeighCell != null) && (myPhoneStateListener.mNeighCell.size() > 0)
				&& (myPhoneStateListener.mNeighCell.size() != 0) && (myPhoneStateListener.getPhoneType() != myPhoneStateListener.CDMA)) 
				{
			for (NeighboringCellInfo thisCell : myPhoneStateListener.mNeighCell) 
			{
					final HolderNeighbour neighbour = new HolderNeighbour((LayoutInflater) mContext
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE), mContext);
					int NeighCID = thisCell.getCid();
					int NeighLAC = thisCell.getLac();
					int NeighRSSI = thisCell.getRssi(); //or Asu
					int NeighPSC = thisCell.getPsc();
					
					if ((myPhoneStateListener.getPhoneType() == myPhoneStateListener.GSM) ||
							(myPhoneStateListener.getPhoneType() == myPhoneStateListener.CDMA)) { //GSM/CDMA 
						// The first setter receives the LAC text and the second the CID text, the
						// same pairing as the later KitKat rows.
						neighbour.setcid(
								StyledResourceHelper.GetStyledString(mContext,R.string.gsmLac_format,
								NeighLAC));
						neighbour.setlac(StyledResourceHelper.GetStyledString(mContext,R.string.gsmCid_format,
								NeighCID));
						// dBm is derived as asu*2-113; for example, ASU 15 gives -83. The gradient
						// maximum is 31.
						neighbour.setSStrength(NeighRSSI, NeighRSSI*2 - 113, colors, 31.0); //asu,dbm,colors,max		
					} else if (myPhoneStateListener.getPhoneType() == myPhoneStateListener.UMTS) { //UMTS
						neighbour.setcid(
								StyledResourceHelper.GetStyledString(mContext,R.string.gsmLac_format,NeighLAC));
						neighbour.setlac(
								StyledResourceHelper.GetStyledString(mContext,R.string.umtsPcs_format,NeighPSC));
						neighbour.setSStrength(NeighRSSI, NeighRSSI*2 - 113, colors, 31.0);
					} else if (myPhoneStateListener.getPhoneType() == myPhoneStateListener.LTE) {// lte
						neighbour.setcid(
								StyledResourceHelper.GetStyledString(mContext,R.string.lteTac_format,
								NeighLAC));
						neighbour.setlac(
								StyledResourceHelper.GetStyledString(mContext,R.string.ltePci_format,
								NeighPSC));
						neighbour.setSStrength(NeighRSSI, NeighRSSI*2 - 113, colors, 31.0);
					}
					
					neighbRoot.addView(neighbour.getHolder());
				}
			}
		
			// KitKat path skips any entry equal to the first one, because the serving cell's
			// values were already shown above.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				
				if(myPhoneStateListener.mNeighCell2 != null && myPhoneStateListener.mNeighCell2.size() > 0){
					for (Neighboring thisCell : myPhoneStateListener.mNeighCell2){
						if (!thisCell.equals(myPhoneStateListener.mNeighCell2.get(0)))
						{
							final HolderNeighbour neighbour = new HolderNeighbour(
									(LayoutInflater) mContext
											.getSystemService(Context.LAYOUT_INFLATER_SERVICE),mContext); 
							if(thisCell.network == myPhoneStateListener.GSM  ||
							   thisCell.network == myPhoneStateListener.CDMA 
									) {//GSM//CDMA
								neighbour.setcid(
										StyledResourceHelper.GetStyledString(mContext,R.string.gsmLac_format,
												thisCell.lac_tac));
								neighbour.setlac(
										StyledResourceHelper.GetStyledString(mContext,R.string.gsmCid_format,
												thisCell.cid));
								neighbour.setNw(thisCell.network);
								neighbour.setSStrength(thisCell.rssiAsu, thisCell.rssiDbm, colors, 31.0); //max 31
								// GSM/CDMA rows are added only when CID or LAC is known.
								if(thisCell.cid != -1 || thisCell.lac_tac != -1) {
									neighbRoot.addView(neighbour.getHolder());
								}
							}
							else if (thisCell.network == myPhoneStateListener.UMTS) {
								neighbour.setcid(
										StyledResourceHelper.GetStyledString(mContext,R.string.gsmLac_format,
												thisCell.lac_tac));
								neighbour.setlac(
										StyledResourceHelper.GetStyledString(mContext,R.string.umtsPcs_format,
												thisCell.umts_psc)
										);
								neighbour.setNw(thisCell.network);
								neighbour.setSStrength(thisCell.rssiAsu, thisCell.rssiDbm, colors, 31.0);
								// UMTS rows need a known LAC or PSC and an ASU below 31.
								if( !(thisCell.lac_tac == -1 && thisCell.umts_psc == -1) && thisCell.rssiAsu < 31 ) {
								neighbRoot.addView(neighbour.getHolder());
								}
							}
							else if (thisCell.network == myPhoneStateListener.LTE) { //LTE
								neighbour.setcid(
										StyledResourceHelper.GetStyledString(mContext,R.string.lteTac_format,
										thisCell.lac_tac));
								neighbour.setlac(
										StyledResourceHelper.GetStyledString(mContext,R.string.ltePci_format,
										thisCell.lte_pci));
								neighbour.setNw(thisCell.network);
								// LTE rows derive a bar level from dBm as abs(abs(dBm)-140)/3, and
								// force the shown dBm negative. For example, -95 gives 15. These
								// rows are added with no filter.
								neighbour.setSStrength((Math.abs(Math.abs(thisCell.rssiDbm)-140 ))/3, Math.abs(thisCell.rssiDbm) * -1, colors, 31.0);
									neighbRoot.addView(neighbour.getHolder());
								
							}
						}
					} 
				}
			}
		// With no neighbour list of either kind, the area that ShowGUI2 just showed is hidden
		// again.
		if(myPhoneStateListener.mNeighCell == null && myPhoneStateListener.mNeighCell2 == null)
			HideGUI();
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// No container means this fragment's view won't be displayed,
		// so there is no reason to create its view hierarchy.
		if (container == null) 
            return null;
		
		// Retains this fragment object across configuration changes, so fields such as the
		// database adapters survive recreation.
		setRetainInstance(true);
	
		// Inflated without a parent; the framework attaches the returned view to the container.
		mView = inflater.inflate(R.layout.info_layout2, null);
		// Uses NetMonActivity's static context rather than the fragment's own activity.
		mContext = NetMonActivity.mContext;
		dataTypeDown = mView.findViewById(R.id.buttonDataDown);
		dataTypeUp = mView.findViewById(R.id.buttonDataUp);
		phoneType = mView.findViewById(R.id.textView_phoneType);
		currentNetworkType = mView.findViewById(R.id.textView_currentNetworkType);
		mccmnc = mView.findViewById(R.id.textView_mccmnc);
		operator = mView.findViewById(R.id.textView_operator);
		cid = mView.findViewById(R.id.textView_cid);
		lac = mView.findViewById(R.id.textView_lac);
		ber_psc = mView.findViewById(R.id.textView_BER_PCS);
		ta_ecno = mView.findViewById(R.id.textView_TA_ECNO);
		neighboring = mView.findViewById(R.id.textView_Neighboring);
		address = mView.findViewById(R.id.textView_Adress);
		
		rsrp = mView.findViewById(R.id.textView_lte_rsrp);
		rsrq = mView.findViewById(R.id.textView_lte_rsrq);
		snr = mView.findViewById(R.id.textView_lte_snr);
		cqi = mView.findViewById(R.id.textView_lte_cqi);
		rssi = mView.findViewById(R.id.textView_lte_rssi);
		
		tvUL = mView.findViewById(R.id.textView_currentNetworkSpeedUL);
		tvDL = mView.findViewById(R.id.textView_currentNetworkSpeedDL);
		
		progressBarSStrength = mView.findViewById(R.id.progressBar_SStrength);
	
		neighbRoot = mView.findViewById(R.id.neighbRoot);
		tableRowLTE = mView.findViewById(R.id.TableLayoutLTE111);
		// The LTE table starts hidden and is shown only by an LTE refresh.
		tableRowLTE.setVisibility(View.GONE);
		
		colors[0] = Color.RED;colors[1] = Color.YELLOW;colors[2] = Color.GREEN;
		// A maximum of 31 matches the ASU range; the gradient runs from red at weak signal to
		// green at strong.
		progressBarSStrength.setProgressGradient(31.0, colors); 
		progressBarSStrength.setProgress(0);
		
		// INVISIBLE rather than GONE keeps the layout space until the first refresh shows the
		// neighbour area.
		neighboring.setVisibility(View.INVISIBLE);
		neighbRoot.setVisibility(View.INVISIBLE);
		
		dataTypeUp.setBackgroundResource(R.drawable.none);
		dataTypeDown.setBackgroundResource(R.drawable.none);
	
		// The adapters are fetched only when still null, so a retained instance keeps the ones it
		// already has.
		if(mCellsDBAdapter == null) {
			new CellsDBAdapter();
			mCellsDBAdapter = CellsDBAdapter.getInstance(mContext);
		}
		if(mCellsCLFDBAdapter == null) {
			new CLFCellsDBAdapter();
			mCellsCLFDBAdapter = CLFCellsDBAdapter.getInstance(mContext);
		}
		// True only when the application is built with the debuggable flag.
		isDebug = (0 != (mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
		
        return mView;
	}

	@Override
	public void onDestroy() {
		 super.onDestroy();
		 // Both loops finish after their current sleep, since they re-check these flags only then.
		 mbShowInfo = false;//stop audit
		 mbSpeedInfo = false;
	 }
	 
	@Override
	public void onPause(){
		super.onPause();
		// Pausing stops both refresh loops; onResume starts fresh ones.
		mbShowInfo = false;//stop audit
		mbSpeedInfo = false;
	}
	
	@Override
	public void onResume() { //resume mesages from listener to show
		super.onResume();
		// Each resume starts new ShowInfo and SpeedInfo loops, and any older ones end. onPause and
		// onDestroy stop them by clearing these flags.
		mbShowInfo = true; //start audit
		(mShowInfoTask = new ShowInfo(this)).executeStart();
		mbSpeedInfo = true;
		(mSpeedInfoTask = new SpeedInfo(this)).executeStart();
	}
	
	/**
	 * Called from refreshInfo. Activity icons appear only while data is connected or suspended;
	 * every other state blanks both buttons.
	 */
	public void ShowData()
	{
		if ((myPhoneStateListener.mDataConnectionState==TelephonyManager.DATA_CONNECTED) 
				|| (myPhoneStateListener.mDataConnectionState == TelephonyManager.DATA_SUSPENDED)){
			//icons color
			switch (myPhoneStateListener.mDataDirection) {
            case TelephonyManager.DATA_ACTIVITY_IN:
            	dataTypeUp.setBackgroundResource(R.drawable.none);
        		dataTypeDown.setBackgroundResource(R.drawable.ic_action_download);
            	break;
            case TelephonyManager.DATA_ACTIVITY_OUT:
            	dataTypeUp.setBackgroundResource(R.drawable.ic_action_upload);
        		dataTypeDown.setBackgroundResource(R.drawable.none);
            	break;
            case TelephonyManager.DATA_ACTIVITY_INOUT:
            	dataTypeUp.setBackgroundResource(R.drawable.ic_action_upload);
        		dataTypeDown.setBackgroundResource(R.drawable.ic_action_download);
                break;
            // Dormant data shows pause icons on both buttons.
            case TelephonyManager.DATA_ACTIVITY_DORMANT:
            	dataTypeUp.setBackgroundResource(R.drawable.ic_action_pause);
        		dataTypeDown.setBackgroundResource(R.drawable.ic_action_pause);
            	break;
            default:
            	dataTypeUp.setBackgroundResource(R.drawable.none);
            	dataTypeDown.setBackgroundResource(R.drawable.none);
            	break;
        }
		}
            else {
            	dataTypeUp.setBackgroundResource(R.drawable.none);
        		dataTypeDown.setBackgroundResource(R.drawable.none);
            }
	}
	
	/**
	 * Called on each in-service refresh before neighbours are added. Clearing here is what keeps
	 * rows from piling up between refreshes.
	 */
	public void ShowGUI2()
	{
		neighboring.setVisibility(View.VISIBLE);
		neighbRoot.setVisibility(View.VISIBLE);

		if(neighbRoot.getChildCount() > 0)
			neighbRoot.removeAllViews();	
	}

	/**
	 * Uses INVISIBLE, matching the initial state set in onCreateView.
	 */
	public void HideGUI() {
		neighboring.setVisibility(View.INVISIBLE);
		neighbRoot.setVisibility(View.INVISIBLE);
	}

	/**
	 * Cleared by onPause and onDestroy, and by SpeedInfo itself if its loop throws.
	 */
	public volatile boolean mbSpeedInfo = false;
	volatile SpeedInfo mSpeedInfoTask;
	/**
	 * Reset to 0 at the start of each SpeedInfo sample.
	 */
	public long loadeddata;
	public class SpeedInfo extends ThreadedAsyncTask {
		
		CellularInfo mCellularInfo;
		public int interval;
		public SpeedInfo(CellularInfo frame) {
			mCellularInfo = frame;
			// Seconds; the sleep multiplies by 1000, and the speed maths divides by it.
			interval = 1;
		}
		
		@Override
		protected Object doInBackground(Object... params) {
	        long rxBytesBegin = 0;
	        long rxBytesEnd = 0;
	        long txBytesBegin = 0;
	        long txBytesEnd = 0;
			try {
				do {
					try{
						mCellularInfo.loadeddata = 0;
		                // Device-wide byte totals are read before and after the sleep, so the
		                // difference covers all traffic in that window.
		                rxBytesBegin = TrafficStats.getTotalRxBytes();
		                txBytesBegin = TrafficStats.getTotalTxBytes();
		                SystemClock.sleep(interval * 1000);
		                rxBytesEnd = TrafficStats.getTotalRxBytes();//download
		                txBytesEnd = TrafficStats.getTotalTxBytes();//upload
		                //kbps, bps = *8; if mb , 1000000 else kbytes 1000 
		                
		                long speedUL = (8 * ((txBytesEnd-txBytesBegin)) / interval ) / 1000;
		                long speedDL = (8 * ((rxBytesEnd-rxBytesBegin)) / interval ) / 1000;
	         
		                // Upload first, then download. onProgressUpdate relies on this order for
		                // the UL and DL labels.
		                Long[] speed = {speedUL, speedDL};
		                this.publishProgress(speed);
					} 
					catch (Exception e) {
	        			// A failed sample is printed and the loop continues with the next second.
	        			e.printStackTrace();
					}
				}
				while (mbSpeedInfo && mSpeedInfoTask == this);
			}
			catch (Exception e) {
				// An exception escaping the loop clears the flag, so a later check treats speed
				// display as stopped.
				mCellularInfo.mbSpeedInfo = false;
			}
			
			return null;
		}
		
		@Override
	    protected void onPostExecute( final Object result) {
	        super.onPostExecute(result);
	    }
		

		@Override
	    public void onProgressUpdate(Object[] values)
		{
			
			// Relies on the published values being the Long[] built in doInBackground; any other
			// array type throws here.
			Long[] vals = (Long[])values;
			    // Overload resolution picks the Long[] version below, so the labels are updated
			    // there.
			    onProgressUpdate(vals);
		}
		
		 public void onProgressUpdate(Long[] values) {
			    super.onProgressUpdate(values);
			    try {
			    // Skips the update if the labels are not yet bound or a value is missing. Any
			    // exception while formatting is ignored.
			    if(values[0] != null && values[1] != null &&  mCellularInfo != null && mCellularInfo.tvUL != null && mCellularInfo.tvDL != null) {
				mCellularInfo.tvUL.setText(StyledResourceHelper.GetStyledString(mCellularInfo.mContext,R.string.ul_format, String.valueOf(values[0])));
				mCellularInfo.tvDL.setText(StyledResourceHelper.GetStyledString(mCellularInfo.mContext,R.string.dl_format, String.valueOf(values[1])));
		    }
			    }
			    catch (Exception e) {
					
				}
		 }
	}
	 
}
