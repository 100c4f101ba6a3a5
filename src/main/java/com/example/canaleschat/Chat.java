/*
 * Shows the messages of the channel chosen in Canal, polls the server for them while the screen is
 * visible, and sends new messages. onStart sets active and starts GetMsgFromServerTask, which
 * loops: fetch, publish the raw Vector string, then wait up to two seconds. The loop ends when
 * onStop clears active or when a later onStart replaces acceso with a new task. onProgressUpdate
 * parses '#'-separated records of user;date;message into the list, and marks the device's own
 * messages. onClick cleans the typed text, and SetMsgChat sends it as a GET query; an "[OK]" reply
 * clears the input box.
 */
package com.example.canaleschat;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class Chat extends Activity implements View.OnClickListener {
	private ListView filterListView;
	private ArrayList<HashMap<String, Object>> filterListData;
	private EditText mensaje;
	private Button buttonEnviar;
	/**
	 * Set in onCreate to this device's ANDROID_ID, which is sent as the sender id and compared
	 * with each record's sender to find our own messages.
	 */
	private String user = "[none]";
	/**
	 * Set true in onStart and false in onStop or terminateTask, and the poll loop checks it after
	 * every round.
	 */
	boolean active = false;
	/**
	 * Holds the most recent poll task, and an older task stops looping once acceso no longer
	 * points to it.
	 */
	private GetMsgFromServerTask acceso;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        user = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        setContentView(R.layout.chat);
        buttonEnviar = findViewById(R.id.buttonEnviar);
        mensaje = findViewById(R.id.editTextMensaje); 
        buttonEnviar.setOnClickListener(this);
        filterListView = findViewById(R.id.filtersListView);
        filterListData = new ArrayList<HashMap<String, Object>>();
    } 
    
    @Override
    public void onStart() {
        super.onStart();
        active = true;
		acceso = new GetMsgFromServerTask();
		// Runs on the thread pool because this task loops for as long as the screen is open, and
		// the default serial executor would hold SetMsgChat.execute back until it finished.
		acceso.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    @Override
    public void onStop() {
        super.onStop();
        active = false;
    }
    
    class GetMsgFromServerTask extends AsyncTask<Void, String, Void> {
    	private final ReentrantLock lock = new ReentrantLock();
        /**
         * Used as a timed pause, since nothing in this code signals espera, so await returns after
         * two seconds or on interrupt.
         */
        private final Condition espera = lock.newCondition();

    	@Override
		protected Void doInBackground(Void... arg0) {
    		try {
    			// The lock must be held for espera.await to be called.
    			lock.lockInterruptibly();
    			// Poll the server every two seconds while the chat is visible
	    		do{
		    		Vector<String> result = new Vector<String> ();
			    	HttpURLConnection conexion = null; String line; 
			    	try{
			    		// The channel name is URL-encoded, so spaces or '&' in it do not break the
			    		// query string.
			    		String host = "http://www.canales.example/msgm/getMsgCanal.php" + "?nombrecanal="+URLEncoder.encode(Canal.canalSeleccionado, "UTF-8");
			    		URL url = new URL( host );
			    		conexion = (HttpURLConnection)url.openConnection(); 
			    		
		    	        if(conexion.getResponseCode() == HttpURLConnection.HTTP_OK){
		    	        	BufferedReader reader = new BufferedReader( new InputStreamReader(conexion.getInputStream()) );
		    	        	while( (line = reader.readLine()) != null ){ 
		    	        		result.add(line); 
		    	        	}
		    	        	reader.close();
		    	        	conexion.disconnect();
		    	        	
		    	        }
		    	        else if(conexion!=null){ conexion.disconnect(); }
		    	    }
			    	
			    	catch (Exception ex) {
			            if(conexion!=null){ conexion.disconnect(); }
			        }
			    	// Published even after a failure, in which case the result is "[]" and
			    	// onProgressUpdate leaves the list as it was.
			    	publishProgress(result.toString());
			    	espera.await(2, TimeUnit.SECONDS);
	    		}while(active && acceso == this);
	    		lock.unlock();
	    	}catch (InterruptedException e) {
				e.printStackTrace();
			}
	    	return null;
		}
		
		@Override
        protected void onProgressUpdate(String... result) {
			String mensaje = result[0];
			// Skipping "[]" keeps the last list on screen when a poll returns nothing or fails.
			if(mensaje == null || mensaje.equals("[]")){ return; }
			filterListData = new ArrayList<HashMap<String, Object>>();
	    	// Strips the brackets added by Vector.toString before the records are split.
	    	mensaje = mensaje.substring(1, mensaje.length()-1);
	    	StringTokenizer registros = new StringTokenizer(mensaje, "#");
	    	while( registros.hasMoreTokens() ){
	    		String r = registros.nextToken();
	    		StringTokenizer campos = new StringTokenizer(r, ";");
	    		// Each record has three ';'-separated fields: sender id, creation date and message
	    		// text.
	    		String user_ = campos.nextToken();
	    		String fechaCreacion = campos.nextToken();
	    		String mensajes = campos.nextToken();
	    		HashMap<String, Object> fillMap = new HashMap<String, Object>();
	    		// For example, a record whose sender equals this device's id with text "hola" is
	    		// shown as "yo: hola".
	    		if(user_.equals(user)){ mensajes = "yo: " + mensajes; }
	    		// These keys must match the from array of the adapter below, which binds them to
	    		// the date and message views.
	    		fillMap.put("fechaCreaccion", fechaCreacion);
	    		fillMap.put("mensaje", mensajes);
	    		filterListData.add(fillMap);
	    	}
	    	
	    	SimpleAdapter filtersListAdapter = new SimpleAdapter(getBaseContext(), filterListData,
	    			R.layout.filters_list_msg_row, new String[] { "fechaCreaccion", "mensaje" },
	    			new int[] { R.id.filterFechaCreaccion, R.id.filterMensaje });
	    	filterListView.setAdapter(filtersListAdapter);
        }
		
		/**
		 * Called from onCancelled, and clearing active ends the poll loop at its next check.
		 */
		public void terminateTask() {
			active = false;
			lock.unlock();
		}

        @Override
        protected void onCancelled() {
        	terminateTask();
        }    
    }

	@Override
	public void onClick(View v) {
		SetMsgChat enviar = new SetMsgChat();
		// ';' and '#' are the field and record separators used when messages are parsed, so they
		// are replaced, e.g. "a;b#c" is sent as "a,b@c".
		String mensajeEnviar = mensaje.getText().toString().replace(';', ',').replace('#', '@');
		// An empty message returns here without sending a request.
		if(mensajeEnviar == null || mensajeEnviar.length()<=0){ return; }
		enviar.execute(mensajeEnviar);
		
	}
	
	public class SetMsgChat extends AsyncTask<String, Void, String> {
		
		@Override
	    protected String doInBackground(String ... msg) {
	    	Vector<String> result = new Vector<String> ();
	    	HttpURLConnection conexion = null; String line; 
	    	try{
	    		// The channel, sender id and text are all URL-encoded into the query, so the text
	    		// may contain any characters.
	    		String host = "http://www.canales.example/msgm/setMsgCanal.php" + "?nombrecanal="+URLEncoder.encode(Canal.canalSeleccionado, "UTF-8")
	    				   + "&user="+URLEncoder.encode(user, "UTF-8") + "&mensaje="+URLEncoder.encode(msg[0], "UTF-8");
	    		URL url = new URL( host );
	    		conexion = (HttpURLConnection)url.openConnection(); 
	    		
    	        if(conexion.getResponseCode() == HttpURLConnection.HTTP_OK){
    	        	BufferedReader reader = new BufferedReader( new InputStreamReader(conexion.getInputStream()) );
    	        	while( (line = reader.readLine()) != null ){ 
    	        		result.add(line); 
    	        	}
    	        	reader.close();
    	        	conexion.disconnect();
    	        	return result.toString();
    	        }
    	        if(conexion!=null){ conexion.disconnect(); }
    	    }
	    	
	    	catch (Exception ex) {
	            if(conexion!=null){ conexion.disconnect(); }
	        }
	    	// On a non-200 status or an exception this is "[]", which onPostExecute reports as an
	    	// error.
	    	return result.toString();
	    }
	     
	    protected void onPostExecute(String _mensaje) {
	    	if(_mensaje == null || _mensaje.equals("[]")){ 
	    		Toast.makeText(Chat.this, "Error al enviar\n", Toast.LENGTH_SHORT).show();
	    		return;
	    	}

	    	// Success is only a reply of exactly one line "OK", and then the input box is cleared;
	    	// any other reply shows the error toast.
	    	if(_mensaje.equals("[OK]")){
	    		mensaje.setText("");
	    	}        	  
	    	else{
		    	Toast.makeText(Chat.this, "Error al enviar\n", Toast.LENGTH_SHORT).show();
	    	}
	    }
	    
	}
}
