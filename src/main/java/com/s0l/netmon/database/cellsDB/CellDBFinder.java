/*
 * Resolves one cell's identifiers (cell id, LAC, MNC, MCC) to coordinates, and sometimes an
 * address, on a background thread. doInBackground reads a "mode" key and routes the input
 * ContentValues to one of three web lookups: a Google JSON POST with a binary /glm/mmap fallback,
 * an XML request to the Yandex LBS API, or a JSON GET to opencellid.org through the inner
 * OpenCellID class. Each path writes "latitude" and "longitude", and sometimes "address", into the
 * ContentValues object it was given, or returns null when the lookup fails. onPostExecute hands
 * that result, null included, to a static listener, which must be set through
 * setUpdateCellIdListener before a task finishes.
 */
package com.s0l.netmon.database.cellsDB;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.s0l.netmon.NetMonActivity;
import com.s0l.netmon.database.cellsDB.find.UpdateCellsDBListener;
import com.s0l.netmon.tools.GeoUtils;
import com.s0l.netmon.tools.HttpConnector;
import com.s0l.netmon.tools.YandexLbsInfo;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CellDBFinder extends AsyncTask<ContentValues, Void, ContentValues> {

    /**
     * Static, so every task instance shares one listener, and a later setUpdateCellIdListener call
     * replaces it for tasks still running.
     */
    public static UpdateCellsDBListener UPDATE_CELLDB_LISTENER;
    /**
     * Assigned on each call of doInBackgroundopenCellID, and only that path uses it.
     */
    OpenCellID openCellID;

    /**
     * Reads the whole stream line by line, ending each line with "\n", and closes the stream
     * whether or not reading succeeds. A read error keeps the text read so far. A body containing
     * "DOCTYPE", such as an HTML page, becomes "", so the JSON parse in the Google path throws and
     * that path falls back.
     */
    private static String convertStreamToString(InputStream is) {

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return sb.toString().contains("DOCTYPE") ? "" : sb.toString();
    }

    public static void setUpdateCellIdListener(UpdateCellsDBListener updateCellsDBListener) {
        UPDATE_CELLDB_LISTENER = updateCellsDBListener;
    }

    @Override
    protected ContentValues doInBackground(ContentValues... values) {
        ContentValues in_values = values[0];
        ContentValues ret_cellValue = null;

        // "mode" must be a numeric string, because a missing or non-numeric value throws here and
        // nothing in this method catches it.
        int db_mode = Integer.parseInt(in_values.getAsString("mode"));

        switch (db_mode) {
            case 1: // google cell info resolve
                ret_cellValue = doInBackgroundGoogle(in_values);
                break;

            case 2: // yandex cell info resolve
                ret_cellValue = doInBackgroundYandex(in_values);
                break;

            case 3: // opencellid.org cell info resolve
                ret_cellValue = doInBackgroundopenCellID(in_values);
                break;

            // Any other mode returns null, which onPostExecute passes to the listener.
            default:
                break;
        }
        return ret_cellValue;
    }

    /**
     * out_values is the same object as in_values, so keys written here land in the caller's
     * object. A request exception, an unsuccessful reply, an unparseable body or a missing
     * location object sets out_values to null. Each of these then falls through to tryToLocate
     * with the same input.
     */
    protected ContentValues doInBackgroundGoogle(ContentValues in_values) {
        ContentValues out_values = in_values;
        JSONObject holder = new JSONObject();
        JSONArray array = new JSONArray();
        JSONObject data = new JSONObject();
        OkHttpClient okHttpClient = new OkHttpClient();

        Response response = null;

        try {
            holder.put("version", "1.1.0");
            holder.put("host", "maps.google.com");
            holder.put("request_address", true);

            // Only a Russian default locale asks for "ru" addresses, and every other locale asks
            // for "en_GB".
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("ru")) {
                holder.put("address_language", "ru");
            } else {
                holder.put("address_language", "en_GB");
            }

            data.put("cellId", out_values.getAsString("cellid"));
            data.put("locationAreaCode", out_values.getAsString("gsm_cell_lac"));
            data.put("mobileNetworkCode", out_values.getAsString("cell_mnc"));
            data.put("mobileCountryCode", out_values.getAsString("cell_mcc"));

            array.put(data);
            holder.put("cellTowers", array);

            // The body is the JSON text of holder, for example
            // {"version":"1.1.0",...,"cellTowers":[{"cellId":"...",...}]}, with all four ids sent
            // as strings.
            RequestBody body = RequestBody.create(MediaType.parse("text"), holder.toString());

            Request request = new Request.Builder()
                    .url("https://www.google.com/loc/json")
                    .post(body)
                    .build();

            response = okHttpClient.newCall(request).execute();

        } catch (Exception e) {
            out_values = null;
        }

        // A reply that is not successful is closed unread, and the fallback below runs.
        if (response != null && !response.isSuccessful()) {
            try {
                response.body().close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            out_values = null;
        } else if (response != null) {
            try {
                StringBuilder address = new StringBuilder("");

                String result = convertStreamToString(response.body().byteStream());
                JSONObject jsonObject = new JSONObject(result);

                try {
                    // Address parts are joined in city, street, number order. A reply with city
                    // "Moscow" and street "Tverskaya" but no number gives "Moscow, Tverskaya, ",
                    // keeping the trailing separator.
                    JSONObject addr = jsonObject.getJSONObject("location").getJSONObject("address");

                    if (addr.has("city"))
                        address.append(String.valueOf(addr.getString("city"))).append(", ");
                    if (addr.has("street"))
                        address.append(String.valueOf(addr.getString("street"))).append(", ");
                    if (addr.has("street_number"))
                        address.append(String.valueOf(addr.getString("street_number")));

                    out_values.put("address", address.toString());
                } catch (Exception e) {
                    // A reply without an address still gives its coordinates below.
                    e.printStackTrace();
                }

                try {
                    // Latitude and longitude are each optional here. A location object without
                    // them leaves those keys unchanged and still returns the values without
                    // falling back.
                    if (jsonObject.getJSONObject("location").has("latitude"))
                        out_values.put("latitude", String.valueOf(jsonObject.getJSONObject("location").getString("latitude")));
                    if (jsonObject.getJSONObject("location").has("longitude"))
                        out_values.put("longitude", String.valueOf(jsonObject.getJSONObject("location").getString("longitude")));
                } catch (Exception e) {
                    e.printStackTrace();
                    out_values = null;
                }
            } catch (Exception e) {
                out_values = null;
            }
        }

        // This also runs when the request threw before any response existed, because out_values is
        // null in that case too.
        if (out_values == null) {
            try {
                out_values = tryToLocate(in_values);
            } catch (Exception e) {
                e.printStackTrace();
                out_values = null;
            }
        }
        return out_values;
    }

    /**
     * Cell id and LAC are parsed as ints before the request, so a non-numeric value throws into
     * the catch and returns null.
     */
    protected ContentValues doInBackgroundopenCellID(ContentValues in_values) {
        ContentValues out_values = in_values;

        openCellID = new OpenCellID();
        try {
            openCellID.setMcc(out_values.getAsString("cell_mcc"));
            openCellID.setMnc(out_values.getAsString("cell_mnc"));
            openCellID.setCellID(Integer.parseInt(out_values.getAsString("cellid")));
            openCellID.setCellLac(Integer.parseInt(out_values.getAsString("gsm_cell_lac")));
            openCellID.setKey(out_values.getAsString("api_key"));

            openCellID.GetOpenCellID();

            // isError returns a Boolean that stays null when the HTTP reply was not successful.
            // Unboxing it here then throws, and the catch returns null.
            if (!openCellID.isError()) {
                out_values.put("latitude", String.valueOf(openCellID.getLatitude()));
                out_values.put("longitude", String.valueOf(openCellID.getLongitude()));
            } else
                out_values = null;

        } catch (Exception e) {
            e.printStackTrace();
            out_values = null;
        }
        return out_values;

    }

    /**
     * Builds the XML request by hand and wraps it as a MIME part named "xml" through HttpConnector
     * before posting it. YandexLbsInfo returns the coordinates as strings, which are stored as
     * given.
     */
    protected ContentValues doInBackgroundYandex(ContentValues in_values) {
        ContentValues out_values = in_values;

        StringBuilder yandexXML = new StringBuilder();
        yandexXML.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
        yandexXML.append("<ya_lbs_request>");

        yandexXML.append("<common>");
        yandexXML.append("<version>").append("1.0").append("</version>");
        // radio_type "1", "2" and "3" select umts, cdma and lte, and any other value, "0" for
        // example, is sent as gsm.
        if (out_values.getAsString("radio_type").equals("2")) {
            yandexXML.append("<radio_type>").append("cdma").append("</radio_type>");
        } else if (out_values.getAsString("radio_type").equals("3")) {
            yandexXML.append("<radio_type>").append("lte").append("</radio_type>");
        } else if (out_values.getAsString("radio_type").equals("1")) {
            yandexXML.append("<radio_type>").append("umts").append("</radio_type>");
        } else {
            yandexXML.append("<radio_type>").append("gsm").append("</radio_type>");
        }
        // Values are appended without XML escaping, so they enter the document exactly as stored.
        yandexXML.append("<api_key>").append(out_values.getAsString("api_key")).append("</api_key>");
        yandexXML.append("</common>");

        // The cell block is added only when both MCC and MNC are present. Without it, the request
        // carries just the common section.
        if (out_values.getAsString("cell_mcc") != null && out_values.getAsString("cell_mnc") != null) {
            yandexXML.append("<gsm_cells>");
            yandexXML.append("<cell>");
            yandexXML.append("<countrycode>").append(out_values.getAsString("cell_mcc")).append("</countrycode>");
            yandexXML.append("<operatorid>").append(out_values.getAsString("cell_mnc")).append("</operatorid>");
            yandexXML.append("<cellid>").append(out_values.getAsString("cellid")).append("</cellid>");
            yandexXML.append("<mLac>").append(out_values.getAsString("gsm_cell_lac")).append("</mLac>");
            yandexXML.append("</cell>");
            yandexXML.append("</gsm_cells>");
        }
        yandexXML.append("</ya_lbs_request>");

        String yandexXMLstr = yandexXML.toString();

        byte[] tMIMErequest = null;
        byte[] tLBSCellinfo_responsedata = null;

        try {
            tMIMErequest = HttpConnector.encodeMIME(new String[]{"xml"},
                    new String[]{"xml"},
                    new byte[][]{yandexXMLstr.getBytes()});

            // If the request throws, the response bytes stay null, and that null still goes to
            // parseByteData below.
            tLBSCellinfo_responsedata = HttpConnector.doRequest("https://api.lbs.yandex.net/geolocation", tMIMErequest);

        } catch (Exception e) {
            e.printStackTrace();
        }
        YandexLbsInfo tYlbsinfo = YandexLbsInfo.parseByteData(tLBSCellinfo_responsedata);
        // A null parse result is the only failure signal here. A parsed reply without latitude or
        // longitude still returns the input values.
        if (tYlbsinfo != null) {
            if (tYlbsinfo.lbsLatitude != null) out_values.put("latitude", tYlbsinfo.lbsLatitude);
            if (tYlbsinfo.lbsLongtitude != null)
                out_values.put("longitude", tYlbsinfo.lbsLongtitude);
        } else
            out_values = null;

        return out_values;
    }

    @Override
    protected void onPostExecute(ContentValues cellDBinfoEx) {
        UPDATE_CELLDB_LISTENER.updateCellsDB(cellDBinfoEx);
    }

    /**
     * Builds the binary /glm/mmap request with DataOutputStream, so every short, int and long is
     * big-endian and each string is length-prefixed modified UTF-8. Header fields come first, then
     * the cell id, LAC, MNC and MCC. MNC is written before MCC, even though the parameters list
     * MCC first. An IOException returns null.
     */
    public byte[] CellDBRequestEntity(int myCellID, int myLAC, int myMCC, int myMNC) {
        byte[] rt = null;
        DataOutputStream os;
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        os = new DataOutputStream(bs);

        try {
            os.writeShort(0x15);
            os.writeLong(0);
            os.writeUTF("en");
            os.writeUTF("Android");
            os.writeUTF("1.0");
            os.writeUTF("Web");
            os.writeByte(27);
            os.writeInt(0);
            os.writeInt(0);
            // cell id type depends on whether the id fits into 16 bits
            if (myCellID <= 0xFFFF) os.writeInt(3);
            else os.writeInt(5);

            os.writeShort(0);
            os.writeInt(myCellID);
            os.writeInt(myLAC);
            os.writeInt(myMNC);
            os.writeInt(myMCC);
            os.writeInt(0);
            os.writeInt(0);
            os.flush();
            rt = bs.toByteArray();
            bs.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return rt;
    }

    /**
     * Binary lookup through /glm/mmap. Any exception or a reply that is not successful returns
     * null.
     */
    public ContentValues tryToLocate(ContentValues in_values) {
        ContentValues out_values = null;
        try {
            out_values = in_values;
            // All four ids must parse as ints. A missing or non-numeric one throws into the outer
            // catch and returns null.
            int aCellID = Integer.parseInt(in_values.getAsString("cellid"));
            int aLAC = Integer.parseInt(in_values.getAsString("gsm_cell_lac"));
            int aMCC = Integer.parseInt(in_values.getAsString("cell_mcc"));
            int aMNC = Integer.parseInt(in_values.getAsString("cell_mnc"));

            OkHttpClient okHttpClient = new OkHttpClient();

            RequestBody body = RequestBody.create(MediaType.parse("text"), CellDBRequestEntity(aCellID, aLAC, aMCC, aMNC));

            Request request = new Request.Builder()
                    .url("https://www.google.com/glm/mmap")
                    .post(body)
                    .build();

            Response response = okHttpClient.newCall(request).execute();

            if (response.body() != null && response.isSuccessful()) {

                InputStream is = response.body().byteStream();

                if (is != null) {
                    DataInputStream dis = new DataInputStream(is);
                    // The reply starts with a short and a byte, which are skipped, followed by a
                    // status int.
                    dis.readShort();
                    dis.readByte();
                    int code = dis.readInt(); // 0 means success
                    if (code == 0) {
                        int latitude = dis.readInt();
                        int longitude = dis.readInt();
                        // Coordinates arrive as ints scaled by a million, so 55755800 becomes
                        // "55.7558".
                        out_values.put("latitude", String.valueOf(latitude / (double) 1000000));
                        out_values.put("longitude", String.valueOf(longitude / (double) 1000000));
                        // The two ints and the string after the coordinates are read and
                        // discarded.
                        dis.readInt();
                        dis.readInt();
                        dis.readUTF();
                        // Reverse geocoding uses the static activity context and runs here on the
                        // background thread.
                        Context mContext = NetMonActivity.mContext;
                        double latit = latitude / (double) 1000000;
                        double longit = longitude / (double) 1000000;
                        try {
                            String Googmapsaddress = GeoUtils.GetCityName(latit, longit, mContext);
                            // An empty address, an exception or a null return keeps the coordinates
                            // without an address.
                            if (!Googmapsaddress.isEmpty()) {
                                out_values.put("address", Googmapsaddress);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else
                        out_values = null;
                }

            } else
                out_values = null;
            // The body is closed after both the success branch and the failure branch.
            response.body().close();

        } catch (Exception e) {
            e.printStackTrace();
            out_values = null;
        }

        return out_values;
    }

    /**
     * Holds one opencellid.org query. The setters fill mcc, mnc, lac, cellid and key,
     * GetOpenCellID builds the URL and fetches it, and spliteResult fills error, latitude and
     * longitude. The getters give results only after GetOpenCellID has run.
     */
    public class OpenCellID {
        String strURLSent;
        Boolean error;
        String latitude;
        String longitude;
        String GetOpenCellID_fullresult;
        String mnc;
        String mcc;
        String lac;
        String cellid;
        String key;

        public String getGetOpenCellID_fullresult() {
            return GetOpenCellID_fullresult;
        }

        public String getLatitude() {
            return latitude;
        }

        public String getLocation() {
            return latitude + " : " + longitude;
        }

        public String getLongitude() {
            return longitude;
        }

        /**
         * Only a successful HTTP reply is stored and parsed. Otherwise the fields keep their
         * earlier values, and error stays null on a fresh instance.
         */
        public void GetOpenCellID() throws Exception {
            groupURLSent();

            OkHttpClient okHttpClient = new OkHttpClient();

            Request request = new Request.Builder()
                    .url(strURLSent)
                    .build();

            Response response = okHttpClient.newCall(request).execute();

            if (response != null && response.isSuccessful()) {
                GetOpenCellID_fullresult = response.body().string();
                spliteResult();
            }

        }

        public String getstrURLSent() {
            return strURLSent;
        }

        public void groupURLSent() {
            // Values are joined without URL encoding, and a field that was never set appears as
            // "null" in the query.
            strURLSent = "https://www.opencellid.org/cell/get?key=" + key + "&mnc=" + mnc + "&mcc=" + mcc + "&lac=" + lac + "&cellid=" + cellid + "&format=json";
        }

        public Boolean isError() {
            return error;
        }

        public void setCellID(int value) {
            cellid = String.valueOf(value);
        }

        public void setCellLac(int value) {
            lac = String.valueOf(value);
        }

        public void setKey(String value) {
            key = value;
        }

        public void setMcc(String value) {
            mcc = value;
        }

        public void setMnc(String value) {
            mnc = value;
        }

        private void spliteResult() throws JSONException {

            // The "err" check is a substring test on the whole body. Any reply containing those
            // letters anywhere is marked as an error before JSON parsing.
            if (GetOpenCellID_fullresult.contains("err")) {
                error = true;
            } else if (GetOpenCellID_fullresult.contains("DOCTYPE")) {
                error = true;
            } else {
                error = false;

                // The reply is the JSON that format=json asks for, so {"lat":55.7,"lon":37.6,...}
                // gives "55.7" and "37.6". A reply without them throws out of GetOpenCellID.
                JSONObject tResult = new JSONObject(GetOpenCellID_fullresult);

                latitude = tResult.getString("lat");
                longitude = tResult.getString("lon");
            }
        }

    }

}
