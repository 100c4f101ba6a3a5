package com.example.canaleschat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.ServidorCanales;

@RunWith(RobolectricTestRunner.class)
public class CanalesChatTest {

    @After
    public void paraElServidor() {
        if (ServidorCanales.servidor != null) {
            ServidorCanales.servidor.stop(0);
            ServidorCanales.servidor = null;
        }
    }

    /** Starts the stand-in on the port that the tests' HTTP proxy setting names. */
    private static void sirve(String... canales) throws Exception {
        String[] args = new String[canales.length + 1];
        args[0] = System.getProperty("http.proxyPort");
        System.arraycopy(canales, 0, args, 1, canales.length);
        ServidorCanales.main(args);
    }

    private static void espera(BooleanSupplier hecho) throws InterruptedException {
        for (int i = 0; i < 200 && !hecho.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(hecho.getAsBoolean());
    }

    private static String texto(ListView lista, int fila, int id) {
        TextView vista = lista.getAdapter().getView(fila, null, lista).findViewById(id);
        return vista.getText().toString();
    }

    /** Taps Canal's button, checks the spinner and waits for the answer. */
    private static ListView listaDeCanales(Canal canal) throws InterruptedException {
        canal.findViewById(R.id.buttonVerCanal).performClick();
        ProgressDialog progreso = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progreso.isShowing());
        assertEquals("Buscando ...", shadowOf(progreso).getMessage());
        espera(() -> !progreso.isShowing());
        return canal.findViewById(R.id.filtersListView);
    }

    @Test
    public void canalStartsWithItsButtonAndAnEmptyList() {
        Canal canal = Robolectric.buildActivity(Canal.class).setup().get();
        Button boton = canal.findViewById(R.id.buttonVerCanal);
        ListView lista = canal.findViewById(R.id.filtersListView);
        assertTrue(boton.isShown());
        assertTrue(lista.isShown());
        assertEquals(0, lista.getCount());
    }

    @Test
    public void theButtonListsTheServersChannelsInOrder() throws Exception {
        sirve("general", "deportes", "cine");
        ListView lista = listaDeCanales(Robolectric.buildActivity(Canal.class).setup().get());
        assertEquals(3, lista.getCount());
        assertEquals("general", texto(lista, 0, R.id.filterCanal));
        assertEquals("deportes", texto(lista, 1, R.id.filterCanal));
        assertEquals("cine", texto(lista, 2, R.id.filterCanal));
    }

    @Test
    public void withoutAnAnswerTheListStaysEmpty() throws Exception {
        ListView lista = listaDeCanales(Robolectric.buildActivity(Canal.class).setup().get());
        assertEquals(0, lista.getCount());
    }

    @Test
    public void tappingAChannelSelectsItAndStartsChat() throws Exception {
        sirve("general", "deportes");
        Canal canal = Robolectric.buildActivity(Canal.class).setup().get();
        shadowOf(listaDeCanales(canal)).performItemClick(1);
        assertEquals("deportes", Canal.canalSeleccionado);
        assertEquals(Chat.class.getName(), shadowOf(canal).getNextStartedActivity().getComponent().getClassName());
    }
}
