/*
 * Loads the list of chat channels from the server and shows their names, and tapping a name stores
 * it in the static canalSeleccionado and opens Chat. A button click starts AccesoRemotoCanal,
 * which shows a spinner, reads the response lines on a background thread and returns them as a
 * Vector string such as "[a, b]". onPostExecute strips the brackets, splits records on '#' and
 * fields on ';', and binds the names to the list. A failed request cancels the task, so
 * onCancelled shows an error toast instead of the list.
 */
package com.example.canaleschat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

public class Canal extends Activity implements View.OnClickListener {
	private ListView filterListView;
	private ArrayList<HashMap<String, Object>> filterListData;
	private Button buttonVerCanal;
	/**
	 * Static so Chat can read the chosen channel when it builds its requests; it keeps "[ninguno]"
	 * until a row is tapped.
	 */
	static String canalSeleccionado = "[ninguno]";
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        buttonVerCanal = findViewById(R.id.buttonVerCanal);
        buttonVerCanal.setOnClickListener(this);
        filterListView = findViewById(R.id.filtersListView);
        filterListData = new ArrayList<HashMap<String, Object>>();
    }

	@Override
	public void onClick(View v) {
        // A new task is created on every click, because an AsyncTask instance can run only once.
        AccesoRemotoCanal acceso = new AccesoRemotoCanal();
        acceso.execute();
		
	}
	
	public class AccesoRemotoCanal extends AsyncTask<String, Void, String> {
	    private ProgressDialog progreso;
	    
	    @Override
	    protected void onPreExecute(){
	        progreso = new ProgressDialog(Canal.this);
	        progreso.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        progreso.setMessage("Buscando ...");
	        // Not cancelable, so the user cannot leave the spinner until onPostExecute or
	        // onCancelled dismisses it.
	        progreso.setCancelable(false);
	        progreso.show();
	    }
	    
		@Override
	    protected String doInBackground(String ... urls) {
	    	Vector<String> result = new Vector<String> ();
	    	HttpURLConnection conexion = null; String line; 
	    	try{
	    		String host = "http://www.canales.example/msgm/getCanal.php";
	    		URL url = new URL( host );
	    		conexion = (HttpURLConnection)url.openConnection(); 
	    		
    	        if(conexion.getResponseCode() == HttpURLConnection.HTTP_OK){
    	        	BufferedReader reader = new BufferedReader( new InputStreamReader(conexion.getInputStream()) );
    	        	while( (line = reader.readLine()) != null ){ 
    	        		result.add(line); 
    	        	}
    	        	reader.close();
    	        	conexion.disconnect();
    	        	// Each response line is one element, and Vector.toString wraps them in
    	        	// brackets and joins them with ", ".
    	        	return result.toString();
    	        }
    	        if(conexion!=null){ conexion.disconnect(); }
    	    }
	    	
	    	catch (Exception ex) {
	            if(conexion!=null){ conexion.disconnect(); }
	        }
	    	// Reached on a non-200 status or an exception, and cancelling makes AsyncTask call
	    	// onCancelled instead of onPostExecute, so the "[]" returned below is not parsed.
	    	cancel(false);
	    	return result.toString();
	    }
	     
		protected void onPostExecute(String mensaje) {
	    	filterListData = new ArrayList<HashMap<String, Object>>();
	    	// Removes the brackets added by Vector.toString, e.g. "[1;General;x;y]" becomes
	    	// "1;General;x;y".
	    	mensaje = mensaje.substring(1, mensaje.length()-1);
	    	StringTokenizer registros = new StringTokenizer(mensaje, "#");
	    	while( registros.hasMoreTokens() ){
	    		String r = registros.nextToken();
	    		StringTokenizer campos = new StringTokenizer(r, ";");
	    		// Each record must have four ';'-separated fields in this order, but only the
	    		// channel name is stored in the row map.
	    		String id = campos.nextToken();
	    		String nombreCanal = campos.nextToken();
	    		String fechaCreacion = campos.nextToken();
	    		String ultimoMensaje = campos.nextToken();
	    		HashMap<String, Object> fillMap = new HashMap<String, Object>();
	    		fillMap.put("canal", nombreCanal);
	    		filterListData.add(fillMap);
	    	}
	    	
	    	progreso.dismiss();
	    	
	    	// The "canal" key in each map is bound to the filterCanal view of every row.
	    	SimpleAdapter filtersListAdapter = new SimpleAdapter(getBaseContext(), filterListData,
	    			R.layout.filters_list_canal_row, new String[] { "canal" },
	    			new int[] { R.id.filterCanal });
	    	filterListView.setAdapter(filtersListAdapter);
	    	filterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	    public void onItemClick(AdapterView<?> filtersListAdapter, View myView, int myItemInt, long mylng) {
	    	    	// getItemAtPosition returns the HashMap built above, so its "canal" entry is
	    	    	// the name that Chat will use.
	    	    	canalSeleccionado = (String)((HashMap<String, Object>)filterListView.getItemAtPosition(myItemInt)).get("canal");
	    	    	Intent i = new Intent(Canal.this, Chat.class);
	    		    startActivity(i);
	    	    }
	    	});
	    }
	    
	    protected void onCancelled() {
	    	progreso.dismiss();
	   		Toast.makeText(Canal.this, "Error al conectar\n", Toast.LENGTH_SHORT).show();
	   	}    
	}
}
