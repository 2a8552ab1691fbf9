/*
 * Keeps save data in one record store with a fixed layout: record 1 holds the slot table as nine
 * UTF strings, three per slot, and records 2 to 4 hold the data for slots 0 to 2. loadSlotTable
 * reads the table into GameConfig.slotTable and, if that fails, creates the store with placeholder
 * entries, so it has to run before readRecord or writeRecord, which open the store without
 * creating it. Each method opens the store through the shared recordStore field and closes it in
 * finally, catching exceptions instead of throwing them.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class SaveManager {
    private static String storeName = "rpg001";
    /**
     * Holds the open store only during a call; every method reopens and closes it.
     */
    private static RecordStore recordStore = null;

    public static void loadSlotTable() {
        byte[] recordData = null;
        DataOutputStream outputStream = null;
        DataInputStream inputStream = null;

        try {
            recordStore = RecordStore.openRecordStore(storeName, false);
            byte[] data = recordStore.getRecord(1);
            inputStream = new DataInputStream(new ByteArrayInputStream(data));
            int i = 0;
            for (; i < 3; ++i) {
                for (int j = 0; j < 3; ++j) {
                    // Strings are read slot by slot in field order 0, 1, 2, the same order the
                    // catch block and writeRecord write them.
                    GameConfig.slotTable[i][j] = inputStream.readUTF();
                }
            }

        } catch (Exception e1) {
            // No readable save table yet: create the store with empty slot entries
            try {
                // With create set, a new store hands out record IDs from 1, so the four adds below
                // become the table record and slot records 2 to 4.
                recordStore = RecordStore.openRecordStore(storeName, true);
                GameConfig.slotTable[0][0] = "无记录";
                GameConfig.slotTable[0][1] = "-/-/-";
                GameConfig.slotTable[0][2] = "-:-:-";
                GameConfig.slotTable[1][0] = "无记录";
                GameConfig.slotTable[1][1] = "-/-/-";
                GameConfig.slotTable[1][2] = "-:-:-";
                GameConfig.slotTable[2][0] = "无记录";
                GameConfig.slotTable[2][1] = "-/-/-";
                GameConfig.slotTable[2][2] = "-:-:-";


                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                outputStream = new DataOutputStream(byteArrayOutputStream);
                int k = 0;
                for (; k < 3; ++k) {
                    for (int n = 0; n < 3; ++n) {
                        outputStream.writeUTF(GameConfig.slotTable[k][n]);
                    }
                }

                recordData = byteArrayOutputStream.toByteArray();
                recordStore.addRecord(recordData, 0, recordData.length);
                // Each slot starts as a one-byte placeholder so that setRecord in writeRecord has
                // an existing record to replace.
                recordStore.addRecord(new byte[1], 0, 1);
                recordStore.addRecord(new byte[1], 0, 1);
                recordStore.addRecord(new byte[1], 0, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            try {
                if (outputStream != null)
                    outputStream.close();
                if (inputStream != null)
                    inputStream.close();
                if (recordStore != null)
                    recordStore.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * index is the record ID, so 1 returns the raw slot table and slot n is n + 2; any failure
     * returns null, and the returned array is a copy that stays usable after the store closes.
     */
    public static byte[] readRecord(int index) {
        try {
            recordStore = RecordStore.openRecordStore(storeName, false);
            return recordStore.getRecord(index);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (recordStore != null)
                    recordStore.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rewrites the slot table in record 1 and the slot data in record index+2. The caller must
     * update slotTable before calling so the header matches the data.
     */
    public static void writeRecord(int index, byte[] data) {
        byte[] recordData = null;
        DataOutputStream outputStream = null;

        try {
            recordStore = RecordStore.openRecordStore(storeName, false);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            outputStream = new DataOutputStream(byteArrayOutputStream);
            int i = 0;
            for (; i < 3; ++i) {
                for (int j = 0; j < 3; ++j) {
                    outputStream.writeUTF(GameConfig.slotTable[i][j]);
                }
            }

            recordData = byteArrayOutputStream.toByteArray();
            // The table is written before the slot data, e.g. index 2 writes record 1 and then
            // record 4.
            recordStore.setRecord(1, recordData, 0, recordData.length);
            recordStore.setRecord(index + 2, data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (outputStream != null)
                    outputStream.close();
                if (recordStore != null)
                    recordStore.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
