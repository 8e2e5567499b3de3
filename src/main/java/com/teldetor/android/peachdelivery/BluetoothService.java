/*
 * Prints delivery slips on a bonded Bluetooth printer picked by its exact device name.
 * sendToPrinter runs the steps in order: findBT picks the device, openBT opens an RFCOMM socket
 * and its two streams and starts a reader thread, sendData builds plain-text slips and writes
 * them, and closeBT stops the reader and closes everything. The device, socket, streams and read
 * buffer are instance fields shared by these calls and the reader thread, so each step depends on
 * the fields set by the step before it. getInstance hands out one shared instance, so these fields
 * carry over from one print to the next.
 */
package com.teldetor.android.peachdelivery;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import com.teldetor.android.peachdelivery.models.Address;
import com.teldetor.android.peachdelivery.models.Dish;
import com.teldetor.android.peachdelivery.models.DishType;
import com.teldetor.android.peachdelivery.models.Location;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BluetoothService {
    public static final char CHAR_ESC = 0x1b;
    /**
     * Set lazily by getInstance and returned by every later call.
     */
    private static volatile BluetoothService instance = null;

    //BT Printer settings.
    BluetoothAdapter mBluetoothAdapter;
    BluetoothDevice mmDevice;
    BluetoothSocket mmSocket;
    OutputStream mmOutputStream;
    InputStream mmInputStream;
    Thread workerThread;

    /**
     * Holds the bytes of the line being received until its newline arrives; it is reallocated at
     * 1024 bytes and readBufferPosition is reset to 0 each time beginListenForData runs.
     */
    byte[] readBuffer;
    int readBufferPosition;
    int counter;
    /**
     * Volatile because two threads set it: closeBT on the caller's thread, and the reader thread
     * itself when a read fails. The reader loop checks it on every pass.
     */
    volatile boolean stopWorker;

    private BluetoothService() {
    }

    public static BluetoothService getInstance()
    {
        if (instance == null)
        {
            synchronized (BluetoothService.class)
            {
                instance = new BluetoothService();
            }
        }
        return instance;
    }

    /**
     * A null addressList prints a single slip for location. Otherwise location is ignored and one
     * slip is printed per location of each address. Each step catches and prints its own
     * exceptions, so the later steps still run after an earlier one fails. For example, if no
     * printer was ever found, openBT and sendData each end on a caught NullPointerException, and
     * closeBT still runs.
     */
    public void sendToPrinter(List<Address> addressList, Location location) {
        try {
            findBT();
            openBT();
            sendData(addressList, location);
            closeBT();
        } catch (Exception ex) {

        }
    }


    void findBT() {
        try {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if (mBluetoothAdapter == null) {
            }

            // If there is no adapter this call throws, and the catch below ends the search with
            // mmDevice unchanged.
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    // The first bonded device in set iteration order whose name matches this
                    // string exactly wins. If none matches, mmDevice keeps the value from the
                    // previous print, which is null on first use.
                    if ("BlueTooth Printer".equals(device.getName())) {
                        mmDevice = device;
                        break;
                    }
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    void openBT() throws IOException {
        try {
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"); //Standard SerialPortService ID
            mmSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);
            // connect blocks until the link is up or throws. On failure the streams below are not
            // assigned, and no reader starts.
            mmSocket.connect();
            mmOutputStream = mmSocket.getOutputStream();
            mmInputStream = mmSocket.getInputStream();

            // The reader is started only after both streams are assigned, because its loop polls
            // mmInputStream.
            beginListenForData();

        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    void beginListenForData() {
        try {
            // A Handler built with no arguments binds to the calling thread's Looper. On a thread
            // without a Looper the constructor throws, the catch below prints the error, and no
            // reader thread starts.
            final Handler handler = new Handler();
            final byte delimiter = 10; //This is the ASCII code for a newline character

            stopWorker = false;
            readBufferPosition = 0;
            readBuffer = new byte[1024];

            workerThread = new Thread(new Runnable() {
                public void run() {
                    // The loop polls available() instead of blocking in read. It ends when the
                    // thread is interrupted or stopWorker becomes true.
                    while (!Thread.currentThread().isInterrupted() && !stopWorker) {
                        try {
                            int bytesAvailable = mmInputStream.available();
                            if (bytesAvailable > 0) {
                                byte[] packetBytes = new byte[bytesAvailable];
                                mmInputStream.read(packetBytes);
                                for (int i = 0; i < bytesAvailable; i++) {

                                    byte b = packetBytes[i];
                                    // Each byte before a newline is appended to readBuffer. At a
                                    // newline the collected bytes are decoded as US-ASCII and the
                                    // position goes back to 0, so the newline itself is never
                                    // stored. For example, receiving "OK\n" yields "OK".
                                    if (b == delimiter) {
                                        byte[] encodedBytes = new byte[readBufferPosition];
                                        System.arraycopy(readBuffer, 0, encodedBytes, 0, encodedBytes.length);
                                        final String data = new String(encodedBytes, "US-ASCII");
                                        readBufferPosition = 0;

                                        handler.post(new Runnable() {
                                            public void run() {
                                            }
                                        });
                                    } else {
                                        readBuffer[readBufferPosition++] = b;
                                    }
                                }
                            }
                        } catch (IOException ex) {
                            // A failed read, such as one on a stream that closeBT has closed, ends
                            // the loop.
                            stopWorker = true;
                        }
                    }
                }
            });

            workerThread.start();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Every slip has the same layout. It starts with seven blank lines and a star rule, then the
     * location name, the address and a dash rule. Next comes a line of counts by dish type, then
     * one block per dish with its customer names. It ends with a dash rule, seven blank lines and
     * the cut command. Exceptions are printed, not thrown, despite the throws clause.
     */
    void sendData(List<Address> addressList, Location location) throws IOException {
        try{
            // GS V command: feed paper and cut.
            final byte[] FEED_PAPER_AND_CUT = new byte[]{
                    0x1d, 'V', 66, 0x00
            };

            String msg = "";
            String stars = "***********************************\n";
            String dashes = "-----------------------------------\n";

            if(addressList==null) {
                msg += "\n\n\n\n\n\n\n";
                msg += stars;
                List<Dish> dishes = location.getDishes();
                // Both the count line and the per-dish blocks follow the order returned by this
                // sort.
                dishes = HelperMethods.sortDishesByType(dishes);

                msg += location.getName() + "\n\n";

                msg += location.getAddress() + "\n";
                msg += dashes;
                // This builds the count line. For example, a MEAT dish with 3 orders and a VEG
                // dish with 2 give "M: 3  V: 2  ". A dish of any other type adds nothing, and SIDE
                // is followed by a single space instead of two.
                for (Dish d : dishes) {
                    if (d.getType() == DishType.MEAT) {
                        msg += "M: " + d.getOrderCount() + "  ";
                        continue;
                    }
                    else if (d.getType() == DishType.VEG) {
                        msg += "V: " + d.getOrderCount() + "  ";
                        continue;
                    }
                    else if (d.getType() == DishType.LITE) {
                        msg += "L: " + d.getOrderCount() + "  ";
                        continue;
                    }
                    else if (d.getType() == DishType.SIDE) {
                        msg += "S: " + d.getOrderCount() + " ";
                    }
                }
                msg += "\n";

                for (Dish d : dishes) {
                    msg += "\n" + dashes + d.getOrderCount() + " orders of " + d.getName() + "\n" + dashes + "\n";
                    if(d.getUserNames()!=null) {
                        try {
                            // For example, "Ann,bob,Ann," splits to [Ann, bob, Ann], because split
                            // drops trailing empty strings. The set reduces it to {Ann, bob}, and
                            // the sort keeps the order Ann, bob regardless of case. Names are not
                            // trimmed, so " Ann" and "Ann" both print. If this block fails,
                            // whatever names were already added stay on the slip, and the next
                            // dish is processed.
                            String [] names = d.getUserNames().split(",");
                            List<String> namesList = new ArrayList<String>(Arrays.asList(names));

                            // Remove duplicate name
                            HashSet hs = new HashSet ();
                            hs.addAll(namesList);
                            namesList.clear();
                            namesList.addAll(hs);

                            // Sort the users according to name
                            Collections.sort(namesList, String.CASE_INSENSITIVE_ORDER);

                            // Add all the non-blank name to the print
                            for(String name : namesList) {
                                // Empty entries come from adjacent commas, as in "Ann,,bob".
                                if(!name.equals(""))
                                    msg += name + "\n\n";
                            }
                        }
                        catch (Exception e)
                        {

                        }
                    }
                }

                ByteArrayOutputStream os = new ByteArrayOutputStream();
                // getBytes with no argument encodes with the platform default charset.
                os.write((msg + dashes + "\n\n\n\n\n\n\n").getBytes());

                // Feed paper and cut it (just 1 time)
                os.write(FEED_PAPER_AND_CUT);

                // The whole slip, including the cut command, goes to the printer in one write.
                mmOutputStream.write(os.toByteArray());
            }

            else {
                // One buffer collects the slips for every location, so they all reach the printer
                // in the single write after the loops.
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                for(Address a : addressList) {
                    for(Location l : a.getLocationList()) {
                        // msg is reassigned rather than appended to here, so each slip starts
                        // without the text of the previous one.
                        msg = "\n\n\n\n\n\n\n";
                        msg += stars;
                        List<Dish> dishes = l.getDishes();
                        dishes = HelperMethods.sortDishesByType(dishes);

                        msg += l.getName() + "\n\n";

                        // The printed address is the Address entry's text, not the location's own
                        // address.
                        msg += a.getAddress() + "\n" + dashes;
                        for (Dish d : dishes) {
                            if (d.getType() == DishType.MEAT) {
                                msg += "M: " + d.getOrderCount() + "  ";
                                continue;
                            } else if (d.getType() == DishType.VEG) {
                                msg += "V: " + d.getOrderCount() + "  ";
                                continue;
                            } else if (d.getType() == DishType.LITE) {
                                msg += "L: " + d.getOrderCount() + "  ";
                                continue;
                            } else if (d.getType() == DishType.SIDE) {
                                msg += "S: " + d.getOrderCount() + " ";
                            }
                        }
                        msg += "\n";

                        for (Dish d : dishes) {
                            msg += "\n" + dashes + d.getOrderCount() + " orders of " + d.getName() + "\n" + dashes + "\n";
                            if(d.getUserNames()!=null) {
                                try {
                                    String [] names = d.getUserNames().split(",");
                                    List<String> namesList = new ArrayList<String>(Arrays.asList(names));

                                    // Remove duplicate name
                                    HashSet hs = new HashSet ();
                                    hs.addAll(namesList);
                                    namesList.clear();
                                    namesList.addAll(hs);

                                    // Sort the users according to name
                                    Collections.sort(namesList, String.CASE_INSENSITIVE_ORDER);

                                    // Add all the non-blank name to the print
                                    for(String name : namesList) {
                                        if(!name.equals(""))
                                            msg += name + "\n\n";
                                    }
                                }
                                catch (Exception e)
                                {

                                }
                            }
                        }
                        // Each slip gets its own cut command, so the slips come out as separate
                        // pieces.
                        os.write((msg + dashes + "\n\n\n\n\n\n\n").getBytes());
                        // Feed paper and cut it (just 1 time)
                        os.write(FEED_PAPER_AND_CUT);
                    }
                }
                mmOutputStream.write(os.toByteArray());
            }


        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * stopWorker is set first so the reader loop can end before the streams it polls are closed.
     * A stream that a failed open never got is skipped, so the socket is still closed.
     */
    void closeBT() throws IOException {
        try {
            stopWorker = true;
            if (mmOutputStream != null) mmOutputStream.close();
            if (mmInputStream != null) mmInputStream.close();
            mmSocket.close();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
