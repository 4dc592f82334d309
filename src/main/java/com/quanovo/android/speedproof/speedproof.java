/*
 * Shows live GPS speed and accuracy on screen and records every fix as a track point in a GPX file
 * under a SpeedProof folder on external storage. onCreate creates the file, writes the header and
 * starts GPS updates. Each update goes through handleLocationChanged, which refreshes the display
 * and appends a point followed by a chained SHA-1 hash. onStop writes the closing tags and closes
 * the stream, and onRestart reopens the same file and cuts those tags off again. The fos, gpx,
 * lasthash and metricmulti fields carry this state between the callbacks.
 */
package com.quanovo.android.speedproof;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class speedproof extends Activity implements LocationListener {
    private LocationManager locationManager;
    private FileOutputStream fos = null;
    /**
     * A value of 1.0 means metric and the miles factor means imperial; other methods compare
     * against 1 to pick the units, so this field also acts as the mode flag.
     */
    private double metricmulti = 1.0;
    private final String PREFS_NAME = "SpeedProofPrefs";
    private double speed;
    private int accuracy;
    /**
     * Hex SHA-1 of the previous hash plus the last track point text; it is empty before the first
     * fix, so the first hash covers the point alone.
     */
    private String lasthash = "";
    /**
     * Kept so onRestart can reopen and truncate the same file.
     */
    private File gpx;
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.main);
        
        // On a first launch icicle is null, so this call throws and the catch leaves the field at
        // zero.
        try {
            speed = icicle.getDouble("speed");
        } catch (Exception e) {}
        
        try {
            accuracy = icicle.getInt("accuracy");    
        } catch (Exception e) {}
        
        Button MetricButton = findViewById(R.id.MetricSwitch);
        MetricButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MetricButtonClick();
            }
        });
                
        // Metric is the default when nothing is stored, so only the imperial case needs changes
        // here.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        boolean metric = settings.getBoolean("Metric", true);

        if (!metric) {
        	metricmulti = 0.621371192;
        	MetricButton.setText("Switch to Metric");
        }
        
        //Create SpeedProof dir
		File externalDir = Environment.getExternalStorageDirectory();
        File speedproofDir = new File (externalDir, "SpeedProof");
        
        try {
	        speedproofDir.mkdirs();
	        
	        // The file name is the UTC start time to the second, for example fourteen digits
	        // ending in seconds, so each onCreate starts a new track file.
	        DateFormat isoDateTimeUTCFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	        TimeZone tz = TimeZone.getTimeZone("Etc/UTC");
	        isoDateTimeUTCFormat.setTimeZone(tz);
	        Date dateValue = new Date(System.currentTimeMillis());
	
		    gpx = new File(speedproofDir, isoDateTimeUTCFormat.format(dateValue) + ".gpx");
		    
		    gpx.createNewFile();
		    
		    // The stream stays open for the activity's lifetime, and the header leaves trk and
		    // trkseg open so that each fix can append a trkpt.
		    fos = new FileOutputStream(gpx);
		    
		    String tmpstr ="<?xml version='1.0' encoding='UTF-8' ?>\n";
		    fos.write(tmpstr.getBytes());
		    
		    //Write out header
		    tmpstr ="<gpx version=\"1.1\" creator=\"SpeedProof\" xmlns=\"http://www.topografix.com/GPX/1/1\" xmlns:rmc=\"urn:net:trekbuddy:1.0:nmea:rmc\" xmlns:tamper=\"urn:com:quanovo:speedproof:1.0:tamper\">\n";
		    fos.write(tmpstr.getBytes());
		    
		    tmpstr = "\t<trk>\n";
		    fos.write(tmpstr.getBytes());
		    tmpstr = "\t\t<trkseg>\n";
		    fos.write(tmpstr.getBytes());
		    
		    fos.flush();
        } catch (Exception e) {
            // If this fails, fos can stay null; later writes then throw inside their own catch
            // blocks, so the speed display keeps working without a track.
            Toast.makeText(this, "Track not recorded: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
	
        // Get the location manager
        locationManager = (LocationManager)getBaseContext().getSystemService(Context.LOCATION_SERVICE);
        // Register the listener with the Location Manager to receive location updates
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1, 0, this);
    }
    
    public void MetricButtonClick() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Editor editor = settings.edit();
    	Button MetricButton = findViewById(R.id.MetricSwitch);
        
        // Flips the mode from the current multiplier and commits the preference so the next
        // onCreate starts in the same units.
        if (metricmulti == 1.0) {
        	metricmulti = 0.621371192;
        	MetricButton.setText("Switch to Metric");
        	editor.putBoolean("Metric", false);
        } else {
        	metricmulti = 1;
        	MetricButton.setText("Switch to Imperial");
        	editor.putBoolean("Metric", true);
        }
        
        editor.commit();
    }
    
    @Override 
    public void onLocationChanged(Location location) {
        handleLocationChanged(location);
    }

    @Override
    public void onProviderDisabled(String provider) {
    	handleProviderError(false);
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        switch(status) {
            case LocationProvider.AVAILABLE:
            break;
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                handleProviderError(false);
            break;
            case LocationProvider.OUT_OF_SERVICE:
                handleProviderError(false);
            break;
        }
    }
    
    private void handleLocationChanged(Location location) {
        TextView speedo = findViewById(R.id.Speedo);
        TextView accuracy = findViewById(R.id.Accuracy);
        
        System.out.println("tim: " +location.getTime()); 
        System.out.println("lat: " +location.getLatitude()); 
        System.out.println("lon: " +location.getLongitude()); 
        System.out.println("spd: " +location.getSpeed());
        if (metricmulti == 1) {
        	//km/hr
        	int tmpspd = (int) (location.getSpeed()*36); //converts from m/s to tenths of km/hr
	        speed = tmpspd / 10.0;
	         		
	        speedo.setText(speed + "km/hr");
	        
	        this.accuracy = (int) location.getAccuracy();
	        
	        accuracy.setText(this.accuracy + "m");
        } else {
        	//mi/hr
        	 int tmpspd = (int) (location.getSpeed()*36*metricmulti); //converts from m/s to tenths of mi/hr
 	        speed = tmpspd / 10.0;
 	         		
 	        speedo.setText(speed + "mi/hr");
 	        
 	        // Converts metres to feet and truncates, so 12.5 m gives 41.01, which shows as 41 ft.
 	        this.accuracy = (int) (location.getAccuracy()*3.2808399);
 	        
 	        accuracy.setText(this.accuracy + "ft");
        }
        System.out.println("bea: " +location.getBearing());
        System.out.println("acc: " +location.getAccuracy());
        // The threshold compares raw metres whatever units are shown.
        if (location.getAccuracy() > 40) {
        	speedo.setTextColor(Color.RED);
        } else {
        	speedo.setTextColor(Color.BLACK);
        }
        
        //write to position to GPX
        try {
	        // The Z is a literal, so the zone must be fixed to UTC for the timestamp to be
	        // correct.
	        DateFormat isoDateTimeUTCFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	        TimeZone tz = TimeZone.getTimeZone("Etc/UTC");
	        isoDateTimeUTCFormat.setTimeZone(tz);
	        Date dateValue = new Date(location.getTime());
	         
	        String tmpstr = "\t\t\t<trkpt lat=\"" + location.getLatitude() + "\" lon=\"" + location.getLongitude() + "\">\n";
	        tmpstr = tmpstr + "\t\t\t\t<ele>" + location.getAltitude() + "</ele>\n";
	        tmpstr = tmpstr + "\t\t\t\t<time>"+ isoDateTimeUTCFormat.format(dateValue) + "</time>\n"; 
	        tmpstr = tmpstr + "\t\t\t\t<fix>2d</fix>\n";
	        tmpstr = tmpstr + "\t\t\t\t<sat>?</sat>\n";
	        tmpstr = tmpstr + "\t\t\t\t<extensions>\n";
	        // trekbuddy extensions
	        tmpstr = tmpstr + "\t\t\t\t\t<rmc:course>"+location.getBearing()+"</rmc:course>\n";
	        tmpstr = tmpstr + "\t\t\t\t\t<rmc:speed>"+location.getSpeed()+"</rmc:speed>\n";
	        tmpstr = tmpstr + "\t\t\t\t</extensions>\n";
	        tmpstr = tmpstr + "\t\t\t</trkpt>\n";
	        fos.write(tmpstr.getBytes());
	        
	        //Hash the output and add it to the GPX
	        lasthash = SHA1(lasthash + tmpstr);
	        
	        tmpstr = "\t\t\t<extensions>\n";
	        tmpstr = tmpstr + "\t\t\t\t<tamper:hash>"+lasthash+"</tamper:hash>\n";
	        tmpstr = tmpstr + "\t\t\t</extensions>\n";
	        fos.write(tmpstr.getBytes());
	        
	        fos.flush();
        } catch (Exception e) {}
    }
    
    /**
     * Used for both disabled and temporarily unavailable or out-of-service providers; it replaces
     * the readings with Unknown and turns the speed red.
     */
    private void handleProviderError(boolean isDisabled) {
        TextView speedo, accuracy;
        speedo = findViewById(R.id.Speedo);
        accuracy = findViewById(R.id.Accuracy);
        
    	speedo.setText("Unknown");
        speedo.setTextColor(Color.RED);
        accuracy.setText("Unknown");
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Updates are removed before the stream is closed, so no fix can arrive after close.
        locationManager.removeUpdates(this);
        locationManager = null;
                
        //finish writing out the xml
        try {
        	// onRestart removes exactly these characters by length, so any change here must be
        	// matched there.
        	String tmpstr = "\t\t</trkseg>\n";
        	tmpstr = tmpstr +"\t</trk>\n";
        	tmpstr = tmpstr +"</gpx>\n";
        	fos.write(tmpstr.getBytes());
        	fos.flush();
        	fos.close();
        } catch (Exception e) {}
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        locationManager = (LocationManager)getBaseContext().getSystemService(Context.LOCATION_SERVICE);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1, 0, this);

        //reopen the GPX and drop the closing tags written on stop
        try {
            // The stream opens in append mode and then drops the trailing 27 characters of closing
            // tags (12 + 8 + 7, all ASCII, one byte each), so new points continue inside the open
            // trkseg.
            FileOutputStream reopened = new FileOutputStream(gpx, true);
            reopened.getChannel().truncate(gpx.length() - "\t\t</trkseg>\n\t</trk>\n</gpx>\n".length());
            fos = reopened;
        } catch (Exception e) {}
    }

    @Override
    public void onSaveInstanceState(Bundle icicle) {
        // Only the displayed values are saved; onCreate reads them back.
        icicle.putDouble("speed", speed);
        icicle.putInt("accuracy", accuracy);

        super.onSaveInstanceState(icicle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
        
    /**
     * Hashes the ISO-8859-1 bytes of the input; passing inval.length() as the byte count matches
     * because that charset encodes one byte per character.
     */
    private String SHA1(String inval) {
    	MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		try {
			md.update(inval.getBytes("iso-8859-1"), 0, inval.length());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		byte[] sha1hash = md.digest();
		return convertToHex(sha1hash);
    }
    
    /**
     * Each byte becomes two lowercase hex digits, high nibble first; for example, byte 0xA3 gives
     * 10 then 3, which becomes "a3". The mask removes the sign bits that >>> keeps from a negative
     * byte promoted to int.
     */
    private String convertToHex(byte[] data) { 
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++) { 
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            do { 
                if ((0 <= halfbyte) && (halfbyte <= 9)) 
                    buf.append((char) ('0' + halfbyte));
                else 
                    buf.append((char) ('a' + (halfbyte - 10)));
                halfbyte = data[i] & 0x0F;
            } while(two_halfs++ < 1);
        } 
        return buf.toString();
    } 
 
}
