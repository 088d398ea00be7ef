/*
 * Robolectric tests for the DataStore singleton and CryptoCtrl. They cover persons and medicines
 * surviving a reload, text encryption and its failure cases, the cancel-card password, and a
 * one-time renumbering of vaccination codes.
 */
package com.selravo.notfall.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.selravo.notfall.TestSupport;
import com.selravo.notfall.cancelcard.crypto.CryptoCtrl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final DataStore store = DataStore.getInstance();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void personsAndMedicinesAreKeptAcrossARestart() throws Exception {
        Person person = new Person();
        person.setName("Anna");
        store.addPerson(context, person);
        Medicine medicine = new Medicine();
        medicine.setName("Ibuprofen");
        store.addMedicine(context, medicine);

        // The reads after this call must return what was written before it, so both lists have to
        // come back from storage with their names intact.
        TestSupport.forgetLoadedData();

        assertEquals("Anna", store.getPersons(context).get(0).getName());
        assertEquals("Ibuprofen", store.getMedicineChest(context).get(0).getName());
    }

    @Test
    public void cryptoRoundTripsAndRefusesAWrongPasswordOrBadData() {
        // Decryption with the same password restores the text. A wrong password, null input or
        // altered data all make decryptText return null rather than throw.
        byte[] sealed = new CryptoCtrl("geheim").encryptText("DE12 3456");
        assertEquals("DE12 3456", new CryptoCtrl("geheim").decryptText(sealed));
        assertNull(new CryptoCtrl("falsch").decryptText(sealed));
        assertNull(new CryptoCtrl("geheim").decryptText(null));
        // XOR with 1 flips the lowest bit of the last byte, enough to break decryption.
        sealed[sealed.length - 1] ^= 1;
        assertNull(new CryptoCtrl("geheim").decryptText(sealed));
    }

    @Test
    public void theCancelCardPasswordIsCheckedAndWipedWithTheCards() {
        store.addPerson(context, new Person());
        store.setEncryptedCancelPassword(context, "1234");
        assertTrue(store.checkCancelPassword(context, "1234"));
        assertFalse(store.checkCancelPassword(context, "4321"));
        // Clearing the cancel cards also removes the stored password.
        store.clearCancelCards(context);
        assertFalse(store.hasCancelPassword(context));
    }

    @Test
    public void vaccinationCodesAreRenumberedOnce() {
        Person person = new Person();
        // Codes 8, 9 and 2 go in, and 3, 8 and 2 come out. So 8 maps to 3, 9 maps to 8 and 2 is
        // left alone.
        for (int code : new int[]{8, 9, 2}) {
            Vaccination vaccination = new Vaccination();
            vaccination.setDescription(code);
            person.getVaccinations().add(vaccination);
        }
        store.addPerson(context, person);
        store.updateVaccinations(context);
        // The second call must change nothing: had the mapping run again, the 8 made from 9 would
        // have turned into 3.
        store.updateVaccinations(context);
        assertEquals(Integer.valueOf(3), person.getVaccinations().get(0).getDescription());
        assertEquals(Integer.valueOf(8), person.getVaccinations().get(1).getDescription());
        assertEquals(Integer.valueOf(2), person.getVaccinations().get(2).getDescription());
    }
}
