package com.example.canaleschat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CanalesChatTest {

    @Test
    public void canalStartsWithItsButtonAndAnEmptyList() {
        Canal canal = Robolectric.buildActivity(Canal.class).setup().get();
        Button boton = canal.findViewById(R.id.buttonVerCanal);
        ListView lista = canal.findViewById(R.id.filtersListView);
        assertTrue(boton.isShown());
        assertTrue(lista.isShown());
        assertEquals(0, lista.getCount());
    }
}
