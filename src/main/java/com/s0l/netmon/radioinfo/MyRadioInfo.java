/*
 * Tracks the phone's serving cell, signal levels, operator and neighbour cells by handling
 * telephony callbacks and storing the results in public fields that other code reads directly.
 * Each callback updates its own part of that state and then calls getNewApiInfo, which rebuilds
 * mNeighCell2 from getAllCellInfo. When onCellLocationChanged sees a new cell id, it appends a
 * RowInfo to cellHistory and fires onRefresh. It may also log a reselect or handover event and
 * start an address lookup for the cell. The constructor gets three database adapters and registers
 * the listeners that write lookup results and events into them; onDestroy closes those adapters.
 */
package com.s0l.netmon.radioinfo;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.location.Location;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.Log;

import com.s0l.netmon.R;
import com.s0l.netmon.database.cellsDB.CellDBFinder;
import com.s0l.netmon.database.cellsDB.clf.CLFCellsDBAdapter;
import com.s0l.netmon.database.cellsDB.find.CellsDBAdapter;
import com.s0l.netmon.database.cellsDB.find.UpdateCellsDBListener;
import com.s0l.netmon.database.eventsDB.EventsDBFinder;
import com.s0l.netmon.database.eventsDB.evdb.EventsDBAdapter;
import com.s0l.netmon.database.eventsDB.evdb.UpdateEventsDBListener;
import com.s0l.netmon.frames.RowInfo;
import com.s0l.netmon.locationinfo.MyLocationInfo;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Every field starts at -1 or placeholder text and holds that value until the first callback that
 * sets it arrives.
 */
public class MyRadioInfo extends PhoneStateListener {
	/**
	 * Gates both the reselect/handover detection in onCellLocationChanged and the inserts made by
	 * the events listener.
	 */
	private boolean mCollectEvents = false;
	/**
	 * Gates the address lookup in onCellLocationChanged and the inserts made by the CellDBFinder
	 * listener.
	 */
	private boolean mCellsAddressFind = false;
	public boolean isDebug = false;
	private Context mContext = null;
	private TelephonyManager myTelephonyManager = null;
	private MyLocationInfo myLocationInfo = null;
    public int mPhoneType;
    public int mDataConnectionState = 0;
    public int mDataDirection = 0;
    /**
     * Raw TelephonyManager network type. onCellInfoChanged, onCellLocationChanged and
     * onSignalStrengthsChanged refresh it, and getPhoneType maps it to a family code.
     */
    public int mCurrentDataNetworkType = -1;
    /**
     * Family code from getPhoneType. onCellLocationChanged forces it to -1 when the location
     * object does not match the network family.
     */
    public int mCurrentRadioType = -1;
    
    public int mSignalStrengthDbm = -1;
    public int mSignalStrengthAsu = -1;
	
	public int mCdmaBaseStation_id = -1;
	public int mCdmaNetwork_id = -1;
	public int mCdmaSystem_id = -1;
	public int mCdmaEcio = -1;
	public int mEvdoSnr = -1;
	public int mEvdoEcio = -1;
    
    /**
     * Boxed so it can be compared with equals against mCellId_Old. For UMTS and LTE it holds a
     * packed id that addCellToHistory and formatCellID split into parts.
     */
    public Integer mCellId = -1;
    /**
     * Cell id last written to cellHistory; it stays -1 until the first row is added.
     */
    public Integer mCellId_Old = -1;
    public Integer mPhoneType_Old = -1; 
    public int mLac = -1;
    public int mPsc = -1;
    public int mGsmBitErrorRate = -1;
    public int mMcc = -1;
    public int mMnc = -1;
    
    public int mLteSignalStrength = -1;
    public int mLteRsrp = -1;
    public int mLteRsrq = -1;
    public int mLteRssnr = -1;
    public int mLteCqi = -1;
    
    public boolean mRoaming;
    public String mNetcountry = "";
    public String mMccmnc = "";
    public String mOperator = "---";
    public String mImei = "---";
    public String mImsi = "---";
    
    /**
     * Read by the CDMA branch of onSignalStrengthsChanged.
     */
    private int mServiceState = ServiceState.STATE_OUT_OF_SERVICE;
    private int mCallState = TelephonyManager.CALL_STATE_IDLE;
    
    private static Method onLteNetworkStateChanged;

	/**
	 * Neighbour list from getNeighboringCellInfo; it is not refreshed while getPhoneType reports
	 * CDMA.
	 */
	public List<NeighboringCellInfo> mNeighCell = null;
	/**
	 * Rebuilt from scratch by every getNewApiInfo call. It stays null on API levels below 17.
	 */
	public List<Neighboring> mNeighCell2 = null;

	/**
	 * One row is added per recorded cell change; nothing in this class removes rows.
	 */
	public List<RowInfo> cellHistory = null;
	
	public CellsDBAdapter mCellsDBAdapter = null;
	public CLFCellsDBAdapter mCellsCLFDBAdapter = null;
	public EventsDBAdapter mEventsDBAdapter = null;
	private OnRefresh onRefresh;
	
	
	public MyRadioInfo(Context context, TelephonyManager telephonyManager) {
		mContext = context;
		myTelephonyManager = telephonyManager;
		this.isDebug = (mContext.getApplicationInfo().flags &
	            ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		
		// IMEI and IMSI are read once here and not refreshed later.
		mImei = myTelephonyManager.getDeviceId();
		mImsi = myTelephonyManager.getSubscriberId();
		// The adapter built with new is replaced by whatever getInstance returns, so the field
		// ends up holding that instance.
		if (mCellsDBAdapter == null) {
			mCellsDBAdapter = new CellsDBAdapter();
			mCellsDBAdapter = mCellsDBAdapter.getInstance(mContext);
		}
	
    	if (mCellsCLFDBAdapter == null) {
    		mCellsCLFDBAdapter = new CLFCellsDBAdapter();
    		mCellsCLFDBAdapter = mCellsCLFDBAdapter.getInstance(mContext);
    	}
    	if (mEventsDBAdapter == null) {
    		mEventsDBAdapter = new EventsDBAdapter();
    		mEventsDBAdapter = mEventsDBAdapter.getInstance(mContext);
    	}
		// Registered through a static setter on CellDBFinder, so this listener receives the
		// results of the lookup tasks started in checkCellidAddress.
		CellDBFinder.setUpdateCellIdListener(new UpdateCellsDBListener() {
			@Override
			public void updateCellsDB(ContentValues values) {
				if (getCellsAddressFind()) {
					if (values != null) {
						// The id arrives as a string and is parsed to a long to query the local
						// cells table.
						Long cellId = Long.parseLong(values.getAsString("cellid"));
    					
						if (!mCellsDBAdapter.isCellsDBHasAddress(cellId)) {
    						// A result is stored only when the cell is not yet in the table and
    						// both coordinates are non-empty. This keeps out duplicates and failed
    						// lookups.
    						if (values.getAsString("latitude") != null && !values.getAsString("latitude").isEmpty() && 
    								values.getAsString("longitude") != null && !values.getAsString("longitude").isEmpty()) {
    							mCellsDBAdapter.insertCell(values);
    						}
    					}
					}
				}
			}
		});
		
		// Receives EventsDBFinder results, such as those queued by putEvent, and inserts them only
		// while event collection is on.
		EventsDBFinder.setUpdateEventsListener(new UpdateEventsDBListener() {
    		@Override
    		public void updateEventsDB(ContentValues values) {
				if (mCollectEvents && mEventsDBAdapter != null) {
					if (values != null) {
						mEventsDBAdapter.insertEvent(values);
					}
				}
			}
    	});
		if (cellHistory == null) {
			cellHistory = new ArrayList<RowInfo>();
		}
		
	}
	
	
     public void setOnRefresh(OnRefresh listener){
    	  this.onRefresh=listener;
      }


	/**
	 * Builds a snapshot of the current signal fields plus the legacy neighbour list. The capacity
	 * argument is only an initial size; the map grows as entries are added.
	 */
	public ContentValues getSignalStrengths() {
		ContentValues values = new ContentValues(3);
		values.put("radio_type", mCurrentRadioType);
		values.put("call_state", mCallState);
		values.put("cell_signal_strength_dbm",mSignalStrengthDbm);
		values.put("cell_asu_level", mSignalStrengthAsu);
		
		values.put("lte_signal_strength", mLteSignalStrength);
		values.put("lte_rsrp", mLteRsrp);
		values.put("lte_rsrq", mLteRsrq);
		values.put("lte_rssnr", mLteRssnr);
		values.put("lte_cqi", mLteCqi);
		// Each neighbour's toString is followed by ';'. Two cells A and B give "A;B;". A null or
		// empty list gives an empty string.
		String neighbours = ""; 
		if (mNeighCell!=null && mNeighCell.size()>0){
	        for (NeighboringCellInfo nc : mNeighCell) {
	        	neighbours += nc.toString() + ";";
	        }
			values.put("cell_neighbours", neighbours);
		} else {
			values.put("cell_neighbours", "");
		}
		return values;
	}


	/**
	 * Maps the last seen network type to one of the GSM, UMTS, CDMA or LTE codes. HSPA+ counts as
	 * UMTS, iDEN counts as CDMA, and anything else gives -1. The result is only as fresh
	 * as mCurrentDataNetworkType.
	 */
	public int getPhoneType() {
		int phoneType;
		switch (mCurrentDataNetworkType) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
			phoneType = GSM;
			break;
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			phoneType = UMTS;
			break;
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			phoneType = CDMA;
			break;
		case TelephonyManager.NETWORK_TYPE_LTE:
			phoneType = LTE;
			break;
		default:
			phoneType = -1;
		}
		return phoneType;
	}
	
	/**
	 * Shifts right by 16 and narrows through int. For 0x0012ABCD the result is 0x12, which is 18.
	 */
	public final long HIWORD(long value)
	{
	    return (int)(value >> 16);
	}

	/**
	 * Keeps the low 16 bits. For 0x0012ABCD the result is 0xABCD, which is 43981.
	 */
	public final long LOWORD(long value)	
	{
	    return (int)(value & 65535);
	}


	/**
	 * Family codes returned by getPhoneType and passed on to Neighboring and RowInfo. They are
	 * instance fields compared with ==.
	 */
	public int GSM = 1;
	public int CDMA = 2;
	public int UMTS = 3;
	public int LTE = 4;
	
	/**
	 * Returns 0 when the CLF table knows the split id for this radio type, 1 when the local cells
	 * table knows the raw id, and -1 when neither does or when parsing throws. The split is chosen
	 * by getPhoneType, not by the radio_type stored in values.
	 */
	private long checkCellid(ContentValues values) {
    	long ret = -1;
    	long rnc = -1; 
    	long cellid = -1;
		try {
			// A non-numeric radio_type throws here; the catch then leaves the result at -1.
			long radio_type = Long.valueOf(values.getAsString("radio_type"));
		   	if (getPhoneType()==GSM || getPhoneType()==CDMA) {
				rnc = -1;
				cellid = Long.valueOf(values.getAsString("cellid"));
		   	} else if (getPhoneType()==UMTS) {
		   		rnc = LOWORD(Long.valueOf(values.getAsString("cellid")));
		   		cellid = HIWORD(Long.valueOf(values.getAsString("cellid")));
		   	} else if (getPhoneType()==LTE) {
		   		// LTE split example: 0x01234A05 gives rnc 0x05 = 5 and cellid 0x01234A = 74570.
		   		rnc = (Long.valueOf(values.getAsString("cellid")) & 0xFF);
		   		cellid = ((Long.valueOf(values.getAsString("cellid"))>>> 8) & 0xFFFFF);
			}
			if (mCellsCLFDBAdapter.isCellsDBHasAddress(rnc,cellid,radio_type)) {
				ret = 0;
			} else {
				if (mCellsDBAdapter.isCellsDBHasAddress(Long.valueOf(values.getAsString("cellid")))) {
					ret = 1;
				} else {
					ret = -1;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Chooses a lookup mode from the cell-database preference and starts an asynchronous
	 * CellDBFinder task. The task's result comes back through the listener registered in the
	 * constructor.
	 */
	private void checkCellidAddress(ContentValues values) {
    	try {
    		// The option array is indexed up to 3, so it needs at least four entries. Any
    		// exception, including a missing entry, is caught and printed.
    		String[] str_cells_db =  mContext.getResources().getStringArray(R.array.array_celldb_options);
    		String point_cells_db = PreferenceManager.getDefaultSharedPreferences(mContext)
					.getString(mContext.getString(R.string.preference_title_celldb_key), str_cells_db[1]);
    		if (str_cells_db[1].equals(point_cells_db)) {
    			values.put("mode", "1");
    		} else if (str_cells_db[2].equals(point_cells_db)) {
    			// Modes 2 and 3 also carry an api_key entry for the task.
    			values.put("mode", "2");
    			values.put("api_key", "YOUR_API_KEY");
    		} else if (str_cells_db[3].equals(point_cells_db)) {
    			values.put("mode", "3");
    			values.put("api_key", "YOUR_API_KEY");
    		}

    		// Option 0 turns lookups off. Any other value starts the task, even one that matched
    		// none of the modes and so added no "mode" key.
    		if (str_cells_db[0].equals(point_cells_db)) {
    		} else {
				values.put("cellid", values.getAsString("cellid"));
				values.put("gsm_cell_lac", values.getAsString("gsm_cell_lac"));
				values.put("cell_mcc", values.getAsString("cell_mcc"));
				values.put("cell_mnc", values.getAsString("cell_mnc"));
				values.put("radio_type", values.getAsString("radio_type"));
				new CellDBFinder().execute(values);
    		}
    	} catch (Exception e) {
			e.printStackTrace();
    	}
	}
	

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		switch (state) {
		case TelephonyManager.CALL_STATE_IDLE:
			mCallState = state;
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			mCallState = state;
			CellLocation.requestLocationUpdate();
			break;
		case TelephonyManager.CALL_STATE_RINGING:
			mCallState = state;
			CellLocation.requestLocationUpdate();
			break;
		}
		// getNewApiInfo declares Exception, so each callback wraps it and only prints failures.
		try {
			getNewApiInfo();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public void onCellInfoChanged(List<CellInfo> cellInfo) {
		super.onCellInfoChanged(cellInfo);
		myTelephonyManager.getCellLocation();
		mCurrentDataNetworkType = myTelephonyManager.getNetworkType();
    	if (cellInfo != null) {
    		for (CellInfo c : cellInfo) {
    			Log.i("onCellInfoChanged", " c = "+c);
    		}
    		try {
				getNewApiInfo();
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
	}
	

	
	@Override
	public void onCellLocationChanged(CellLocation cellLocation) {
		super.onCellLocationChanged(cellLocation);
		
		// Until onServiceStateChanged has filled mMccmnc, only the neighbour list is rebuilt and
		// no cell is recorded.
		if (TextUtils.isEmpty(mMccmnc)) {
	    	try {
				getNewApiInfo();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}
		// A cid or base station id of 0 is ignored, so no row, event or lookup is produced for it.
		if (cellLocation instanceof GsmCellLocation) {
			if (((GsmCellLocation) cellLocation).getCid()==0) return;
		} else if (cellLocation instanceof CdmaCellLocation) {
			if (((CdmaCellLocation) cellLocation).getBaseStationId()==0) return; 
		}
		ContentValues values = new ContentValues();
		
		mCurrentDataNetworkType = myTelephonyManager.getNetworkType();
		mCurrentRadioType = getPhoneType();		
		mNetcountry = myTelephonyManager.getNetworkCountryIso();
	    mRoaming = myTelephonyManager.isNetworkRoaming();
	    mPhoneType = getPhoneType();
		
		// A GSM-style location is accepted for every family. The psc is updated only for GSM, UMTS
		// and LTE; otherwise the previous psc is kept.
		if (cellLocation instanceof GsmCellLocation) {
			GsmCellLocation gsm_loc = (GsmCellLocation)cellLocation;
			if (mCurrentRadioType == GSM ||	mCurrentRadioType == UMTS || mCurrentRadioType == LTE)
			{
				mCellId = gsm_loc.getCid();
				mLac = gsm_loc.getLac();
				mPsc = gsm_loc.getPsc();
			} else {
				mCellId = gsm_loc.getCid();
				mLac = gsm_loc.getLac();
			}
		} else if (mCurrentRadioType==CDMA && cellLocation instanceof CdmaCellLocation) {
				CdmaCellLocation cdma_loc = (CdmaCellLocation)cellLocation;
					try {
						mCdmaBaseStation_id = cdma_loc.getBaseStationId();
					} catch (Exception e) {
						mCdmaBaseStation_id = -1;
					}
					try {
						mCdmaNetwork_id = cdma_loc.getNetworkId();
					} catch (Exception e) {
						mCdmaNetwork_id = -1;
					}
					try {
						mCdmaSystem_id = cdma_loc.getSystemId();
					} catch (Exception e) {
						mCdmaSystem_id = -1;
					}
					mCellId = mCdmaBaseStation_id;
					mPsc = -1;
		} else {
			mCellId = -1;
			mLac = -1;
			mPsc = -1;
			mCdmaBaseStation_id = -1;
			mCdmaSystem_id = -1;
			mCdmaNetwork_id = -1;
			mCurrentRadioType = -1;
		}		
		
				// Values are stored as strings because checkCellid and the lookup task read them
				// back with getAsString and parse them.
				values.put("cellid", Long.valueOf(mCellId).toString());
				values.put("gsm_cell_lac", Long.valueOf(mLac).toString());
				values.put("cell_mnc", Long.valueOf(mMnc).toString());
				values.put("cell_mcc", Long.valueOf(mMcc).toString());
				values.put("radio_type", String.valueOf(mCurrentRadioType));
				
				
				// A remote lookup starts only when neither local table already knows the cell.
				if (getCellsAddressFind()) {
					if (checkCellid(values)==-1) {
						checkCellidAddress(values); 
					}
				}
				
				// An event needs collection turned on, a real change between two known cell ids, a
				// known previous type and a current location fix.
				if (mCollectEvents && 
						!mCellId.equals(mCellId_Old) && 
						mCellId!=-1 && 
						mCellId_Old!=-1 && 
						mPhoneType_Old!=-1 && 
						myLocationInfo!=null && 
						myLocationInfo.getLocation()!=null) {
					// Idle means a reselect and off-hook means a handover, each behind its own
					// preference. While ringing, no event is written.
					if (mCallState == TelephonyManager.CALL_STATE_IDLE && 
							PreferenceManager.getDefaultSharedPreferences(mContext)
							.getBoolean(mContext.getString(R.string.preference_eventsdb_collect_reselect_key), false)) {
						putReselectHandoverEvent("reselect", myLocationInfo.getLocation());
					} else if (mCallState == TelephonyManager.CALL_STATE_OFFHOOK &&  
							PreferenceManager.getDefaultSharedPreferences(mContext)
							.getBoolean(mContext.getString(R.string.preference_eventsdb_collect_handover_key), false)) {
						putReselectHandoverEvent("handover", myLocationInfo.getLocation());
					}
				}
		
		
		if (getPhoneType()!=CDMA) {
			mNeighCell = myTelephonyManager.getNeighboringCellInfo(); 
		}

		// A row is added on every change of id, and also on every callback while the old id is -1.
		// For example, with mCellId and mCellId_Old both -1, each call appends another row.
		if (!mCellId_Old.equals(mCellId) || mCellId_Old == -1) {
			mCellId_Old = mCellId;
			mPhoneType_Old = mPhoneType;
			addCellToHistory();
			if (this.onRefresh != null) {
				  this.onRefresh.onRefresh();
			}
			// rxlevOld is updated after the row is written, so the next row carries this cell's
			// level as its old value. The first row gets -1.
			if (getPhoneType()==LTE) {
				rxlevOld = mLteRsrp; 
			} else {
				rxlevOld = mSignalStrengthDbm;
			}
		}
		
    	try {
			getNewApiInfo();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDataActivity(int direction) {
		super.onDataActivity(direction);
		mDataDirection = direction;
		if (getPhoneType()!=CDMA) {
			mNeighCell = myTelephonyManager.getNeighboringCellInfo(); 
		}
    	try {
			getNewApiInfo();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	  @Override
	  public void onDataConnectionStateChanged(int state, int networkType) {
	    super.onDataConnectionStateChanged(state);
	    mDataConnectionState = state;
	    if (getPhoneType()!=CDMA) {
			mNeighCell = myTelephonyManager.getNeighboringCellInfo(); 
		}
    	try {
			getNewApiInfo();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	


	@Override
	public void onDataConnectionStateChanged(int state) {
	    super.onDataConnectionStateChanged(state);
	    if (getPhoneType()!=CDMA) {
			mNeighCell = myTelephonyManager.getNeighboringCellInfo(); 
		}
    	try {
			getNewApiInfo();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onServiceStateChanged(ServiceState serviceState) {
		super.onServiceStateChanged(serviceState);
		mServiceState = serviceState.getState();
		switch (mServiceState) {
		case ServiceState.STATE_EMERGENCY_ONLY:
		case ServiceState.STATE_IN_SERVICE:
				// The operator numeric splits after three digits. For example, "25001" gives mcc
				// 250 and mnc 1, because parseInt drops the leading zero.
				mMccmnc = serviceState.getOperatorNumeric();
				// Strings of three characters or fewer are ignored, and parse failures leave the
				// previous mcc and mnc in place.
				if (!TextUtils.isEmpty(mMccmnc) && 
						mMccmnc.length()>3) {
					try {
						String mccStr = mMccmnc.substring(0,3);
						mMcc = Integer.parseInt(mccStr);
						if (mMccmnc.length()>3) {
							String mncStr = mMccmnc.substring(3);
							mMnc = Integer.parseInt(mncStr);
						} else {
							mMnc = -1;
						}
					} catch (Exception e) {
					}
				}
			
				// The operator name falls back from the long name to the short name and then to
				// "N/A".
				if (TextUtils.isEmpty(serviceState.getOperatorAlphaLong())) {
					if (TextUtils.isEmpty(serviceState.getOperatorAlphaShort())) {
						mOperator = "N/A";
					} else {
						mOperator = serviceState.getOperatorAlphaShort();
					}
				} else {
					mOperator = serviceState.getOperatorAlphaLong();
				}
			break;
		case ServiceState.STATE_OUT_OF_SERVICE:
			mOperator = mContext.getString(R.string.state_noservice);
			// "N/A" is non-empty, so later onCellLocationChanged calls get past their mMccmnc
			// guard. mMcc and mMnc keep their last values.
			mMccmnc = "N/A";
			break;
		case ServiceState.STATE_POWER_OFF:
			mOperator = mContext.getString(R.string.state_poweroff);
			mMccmnc = "N/A";
			break;
		}

    	try {
			getNewApiInfo();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	@Override
	public void onSignalStrengthsChanged(SignalStrength signalStrength) {
		super.onSignalStrengthsChanged(signalStrength);
	        String ssignal = signalStrength.toString();
	        String[] parts = ssignal.split(" ");
	        mCurrentDataNetworkType = myTelephonyManager.getNetworkType();
          
	        if (getPhoneType()==GSM || getPhoneType()==UMTS) {
	        	mSignalStrengthAsu = signalStrength.getGsmSignalStrength();
	        	// dBm is derived from ASU as 2*ASU - 113. For example, ASU 20 gives -73 dBm.
	        	mSignalStrengthDbm = ((2 * mSignalStrengthAsu) - 113);
		        // A bit error rate of 99 is stored as -1.
		        mGsmBitErrorRate = signalStrength.getGsmBitErrorRate()==99 ? -1 : signalStrength.getGsmBitErrorRate();
	        } else if (getPhoneType()==CDMA) {
		        // For CDMA the dBm reading is stored in both the ASU and the dBm fields.
		        mSignalStrengthAsu = signalStrength.getCdmaDbm();
	        	mSignalStrengthDbm = mSignalStrengthAsu;
	        	mCdmaEcio = signalStrength.getCdmaEcio();
        		if (mSignalStrengthAsu == 99 && (mServiceState == ServiceState.STATE_IN_SERVICE || mServiceState == ServiceState.STATE_EMERGENCY_ONLY)) {
        			
        			int bar_ = 0;
        			if (bar_ == 0 || bar_ == 99) {
            			mSignalStrengthAsu = 7;
        			} else {
        				mSignalStrengthAsu = bar_;
        			}
    	        	mSignalStrengthDbm = ((mSignalStrengthAsu + 113)/2);
        		}
    			
	        } else if (getPhoneType()==LTE) {
	        	// LTE values are read from the space-separated string form of SignalStrength
				try {
					// Tokens 8 to 12 of the space-split string are read in order. If a token fails
					// to parse, the retry keeps only digits and '-', so a token such as "-95,"
					// becomes "-95".
					mLteSignalStrength = Integer.parseInt(parts[8]);
				} catch (Exception e) {
					e.printStackTrace();
					mLteSignalStrength = Integer.parseInt(parts[8].replaceAll("[^\\d-]", ""));
				}
				try {
					mLteRsrp = Integer.parseInt(parts[9]);
					// ASU is derived from RSRP as (rsrp + 140) / 3. For example, -95 gives 45 / 3
					// = 15.
					mSignalStrengthAsu = ( mLteRsrp + 140 ) / 3;
				} catch (Exception e) {
					e.printStackTrace();
					mLteRsrp = Integer.parseInt(parts[9].replaceAll("[^\\d-]", ""));
					mSignalStrengthAsu = ( mLteRsrp + 140 ) / 3;
				}
				try {
					mLteRsrq = Integer.parseInt(parts[10]);
				} catch (Exception e) {
					e.printStackTrace();
					mLteRsrq = Integer.parseInt(parts[10].replaceAll("[^\\d-]", ""));
				}
				try {
					mLteRssnr = Integer.parseInt(parts[11]);
				} catch (Exception e) {
					e.printStackTrace();
					mLteRssnr = Integer.parseInt(parts[11].replaceAll("[^\\d-]", ""));
				}
				try {
					mLteCqi = Integer.parseInt(parts[12]);
				} catch (Exception e) {
					e.printStackTrace();
					mLteCqi = Integer.parseInt(parts[12].replaceAll("[^\\d-]", ""));
				}
	        } else {
	            // This branch is reached when the family code is -1. It uses EVDO readings and
	            // also writes them into mLteRsrp.
	            mSignalStrengthAsu = ((signalStrength.getEvdoDbm() + 113)/2);
	        	mSignalStrengthDbm = mLteRsrp = signalStrength.getEvdoDbm();
	        	mEvdoSnr = signalStrength.getEvdoSnr();
	        	mEvdoEcio = signalStrength.getEvdoEcio();
				mLteRssnr = -1;
				mLteCqi = -1;
	        }
	        
		    if (getPhoneType()!=CDMA) {
				mNeighCell = myTelephonyManager.getNeighboringCellInfo(); 
		    }
			try {
				getNewApiInfo();
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
	 
	/**
	 * Level of the previously recorded cell; addCellToHistory stores it as the old value of the
	 * next row.
	 */
	public long rxlevOld = -1;
	
	/**
	 * Runs the events task asynchronously; its result reaches the events listener registered in
	 * the constructor.
	 */
	public void putEvent(ContentValues values) {
		new EventsDBFinder().execute(values);
	}
	
	/**
	 * Both cell ids must be neither -1 nor 0 and the previous type must be known. The "misk" text
	 * reads "Old cell = X" and "New cell = Y" on two lines, with the new cell formatted using the
	 * current getPhoneType.
	 */
	private void putReselectHandoverEvent(String type, Location loc) {
		if (mCellId_Old != -1 &&
				mCellId_Old != 0 && 
				mCellId != -1 && 
				mCellId != 0 && 
				mPhoneType_Old != -1 &&
				mPhoneType_Old != 0) {
			ContentValues values = new ContentValues();
			values.put("type", type);
			values.put("longitude", loc.getLongitude());
			values.put("latitude", loc.getLatitude());
			values.put("misk", "Old cell = "+formatCellID(mCellId_Old, mPhoneType_Old)+
					"\nNew cell = "+formatCellID(mCellId, getPhoneType()));
			putEvent(values);
		}
	}
	
	/**
	 * LTE 0x01234A05 gives "74570-5", UMTS 0x0012ABCD gives "18-43981" with the high word first,
	 * and any other type gives the plain decimal id.
	 */
	private String formatCellID(int cellid_, int phonetype_) {
		String title;
		if (phonetype_==LTE) {
			int enbId = (cellid_ >>> 8) & 0xFFFFF;
			int sectorId = cellid_ & 0xFF;
			title = String.valueOf(enbId)+"-"+String.valueOf(sectorId);
		} else if (phonetype_==UMTS) {
			title = String.valueOf(HIWORD(cellid_))+"-"+String.valueOf(LOWORD(cellid_));
		} else {
			title = String.valueOf(cellid_);
		}
		return title;
	}
	
	public final void setCollectEvent(boolean collect) {
		mCollectEvents = collect;
		
	}
	
	/**
	 * Takes effect from the next cell location callback and the next lookup result.
	 */
	public final void setCellsAddressFind(boolean collect) {
		mCellsAddressFind = collect;
	}
	
	public final boolean getCellsAddressFind() {
		return mCellsAddressFind;
	}
	
	public void setLocationInfo(MyLocationInfo locationInfo) {
		myLocationInfo  = locationInfo;
	}
	
	/**
	 * Closes the three adapters obtained in the constructor.
	 */
	public void onDestroy() {
		if (mCellsDBAdapter != null) {
			mCellsDBAdapter.close();
		}
		if (mCellsCLFDBAdapter != null) {
			mCellsCLFDBAdapter.close();
		}
		if (mEventsDBAdapter != null) {
			mEventsDBAdapter.close();
		}
	}
	
	/**
	 * On API level 17 and above, it adds one Neighboring per GSM, WCDMA, CDMA or LTE entry, with
	 * fields that do not apply set to -1. If one entry throws, only that entry is skipped.
	 */
	public void getNewApiInfo() throws Exception {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			if (mNeighCell2 == null) {
				mNeighCell2 = new ArrayList<Neighboring>();
			}
			// The list is cleared first, so it holds only the latest snapshot. It ends up empty
			// when getAllCellInfo returns null or an empty list.
			mNeighCell2.clear();
			
	    	if (this.myTelephonyManager != null && this.myTelephonyManager.getAllCellInfo() != null && this.myTelephonyManager.getAllCellInfo().size()>0) {
    			for (CellInfo info: this.myTelephonyManager.getAllCellInfo()) {
    				if (info instanceof CellInfoGsm) {
    					try {
							mNeighCell2.add(new Neighboring(
									((CellInfoGsm) info).getCellIdentity().getCid(), 
									((CellInfoGsm) info).getCellIdentity().getLac(), 
									((CellInfoGsm) info).getCellIdentity().getMcc(), 
									((CellInfoGsm) info).getCellIdentity().getMnc(), 
									((CellInfoGsm) info).getCellSignalStrength().getDbm(), 
									((CellInfoGsm) info).getCellSignalStrength().getAsuLevel(), 
									-1,		// psc
									-1,		// bsic
									-1, 	// timingAdvance
									GSM, 	// Neighboring.GSM
									-1, 	// cdmaCellLevel
									-1, 	// evdoLevel
									-1, 	// cdmaDbm
									-1, 	// evdoDbm 
									-1, 	// cdmaEcio 
									-1, 	// evdoEcio 
									-1  	// evdoSnrm
									));
						} catch (Exception e) {
							e.printStackTrace();
						}
    				} else if (info instanceof CellInfoWcdma) {
    					try {
							mNeighCell2.add(new Neighboring(
									((CellInfoWcdma) info).getCellIdentity().getCid(), 
									((CellInfoWcdma) info).getCellIdentity().getLac(), 
									((CellInfoWcdma) info).getCellIdentity().getMcc(), 
									((CellInfoWcdma) info).getCellIdentity().getMnc(), 
									((CellInfoWcdma) info).getCellSignalStrength().getDbm(), 
									((CellInfoWcdma) info).getCellSignalStrength().getAsuLevel(), 
									-1,	// psc
									((CellInfoWcdma) info).getCellIdentity().getPsc(),
									-1, 	// timingAdvance
									UMTS, 	// Neighboring.UMTS
									-1, 	// cdmaCellLevel
									-1, 	// evdoLevel
									-1, 	// cdmaDbm
									-1, 	// evdoDbm 
									-1, 	// cdmaEcio 
									// value derived from the signal strength hash code
									(((CellInfoWcdma) info).getCellSignalStrength().hashCode()
											- ((CellInfoWcdma) info).getCellSignalStrength().getAsuLevel() * 31) / 31,
									-1  	// evdoSnrm
									));
						} catch (Exception e) {
							e.printStackTrace();
						}
    				} else if (info instanceof CellInfoCdma) {
    					try {
							// For CDMA, the base station id goes in the cid slot, the network id
							// in the lac slot and the system id in the psc slot.
							mNeighCell2.add(new Neighboring(
									((CellInfoCdma) info).getCellIdentity().getBasestationId(), 
									((CellInfoCdma) info).getCellIdentity().getNetworkId(), 
									-1,	// mcc 
									-1,	// mnc
									((CellInfoCdma) info).getCellSignalStrength().getDbm(), 
									((CellInfoCdma) info).getCellSignalStrength().getAsuLevel(), 
									((CellInfoCdma) info).getCellIdentity().getSystemId(), 
									-1, 	// bsic
									-1, 	// timingAdvance
									CDMA, 	// Neighboring.CDMA
									((CellInfoCdma) info).getCellSignalStrength().getCdmaLevel(), 
									((CellInfoCdma) info).getCellSignalStrength().getEvdoLevel(), 
									((CellInfoCdma) info).getCellSignalStrength().getCdmaDbm(), 
									((CellInfoCdma) info).getCellSignalStrength().getEvdoDbm(), 
									((CellInfoCdma) info).getCellSignalStrength().getCdmaEcio(), 
									((CellInfoCdma) info).getCellSignalStrength().getEvdoEcio(), 
									((CellInfoCdma) info).getCellSignalStrength().getEvdoSnr()
									));
						} catch (Exception e) {
							e.printStackTrace();
						}
    				} else if (info instanceof CellInfoLte) {
    					try {
							// For LTE, the CI goes in the cid slot, the TAC in the lac slot and
							// the PCI in the psc slot, along with the timing advance.
							mNeighCell2.add(new Neighboring(
									((CellInfoLte) info).getCellIdentity().getCi(), 
									((CellInfoLte) info).getCellIdentity().getTac(), 
									((CellInfoLte) info).getCellIdentity().getMcc(), 
									((CellInfoLte) info).getCellIdentity().getMnc(), 
									((CellInfoLte) info).getCellSignalStrength().getDbm(), 
									((CellInfoLte) info).getCellSignalStrength().getAsuLevel(),
									((CellInfoLte) info).getCellIdentity().getPci(), 	// psc
									-1, 												// bsic
									((CellInfoLte) info).getCellSignalStrength().getTimingAdvance(), 	// timingAdvance
									LTE, 												// Neighboring.LTE
									-1, 	// cdmaCellLevel
									-1, 	// evdoLevel
									-1, 	// cdmaDbm
									-1, 	// evdoDbm 
									-1, 	// cdmaEcio 
									-1, 	// evdoEcio 
									-1  	// evdoSnrm

									));
						} catch (Exception e) {
							e.printStackTrace();
						}
    				} else {
    					try {
							// An unrecognised subtype is reported by printing an exception; no
							// entry is added for it.
							throw new Exception("Unknown type of cell signal!");
	    				} catch (Exception e) {
							e.printStackTrace();
						}
    				}
    			}
	    	}
		}
	}

	

	/**
	 * Splits mCellId by family. GSM and CDMA keep the raw id. UMTS puts the low 16 bits in cid and
	 * the high bits in nodeb. LTE puts the low 8 bits in cid and the next 20 bits in nodeb and
	 * uses RSRP as the level. Any other family leaves everything at -1.
	 */
	public void addCellToHistory() {
		long lac=-1;
		long nodeb=-1;
		long cid=-1;
		long rxlev=-1;
		if (getPhoneType()==GSM ||
				getPhoneType()==CDMA) {
			lac = mLac;
			cid = mCellId;
			rxlev = mSignalStrengthDbm;
		}
		if (getPhoneType()==UMTS) {
			lac = mLac;
			cid = LOWORD(mCellId);
			nodeb = HIWORD(mCellId);
			rxlev = mSignalStrengthDbm;
		}
		if (getPhoneType()==LTE) {
			lac = mLac;
			cid = (long) (mCellId & 0xFF);
			nodeb =  (mCellId >>> 8) & 0xFFFFF;
			rxlev = mLteRsrp;
		}
		
		// Each row is stamped with the current time in milliseconds and pairs the previous cell's
		// level with the current one.
		RowInfo oldcell = new RowInfo(
				new Date().getTime(), 
				getPhoneType(),
				lac, 
				nodeb,
				cid, 
				rxlevOld, 
				rxlev);
		cellHistory.add(oldcell);

	}

	 /**
	  * Called from onCellLocationChanged right after a new row has been added to cellHistory.
	  */
	 public interface OnRefresh{
	     public void onRefresh();

	 }
	
}
