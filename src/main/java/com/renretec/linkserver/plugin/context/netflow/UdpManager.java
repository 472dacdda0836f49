/*
 * Receives datagrams from a UdpListener on the listener's thread, copies and queues them, and
 * drains the queue on a separate daemon worker thread. The worker parses each datagram into a
 * UdpPacket with the UdpParser and hands it to the UdpConsumer. The queue and the queued and
 * processed counters are shared between the two threads under the lock on datagrams. start sets
 * finished to false before starting the listener and the worker. stop sets finished, stops the
 * listener and interrupts the worker so a blocked wait returns.
 */
package com.renretec.linkserver.plugin.context.netflow;

import com.renretec.linkserver.plugin.context.netflow.protocol.UdpPacket;

import java.net.DatagramPacket;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.apache.log4j.Logger;

public class UdpManager implements UdpProcessor, Runnable {
    public static final String LOG = "ag.context.netflow";

    /**
     * FIFO of copied datagrams waiting for the worker; its monitor also guards queued and
     * processed.
     */
    Queue<DatagramPacket> datagrams = new LinkedList<DatagramPacket>();
    /**
     * queued counts packets accepted by process, while processed counts only those the parser
     * turned into packets, so the difference covers parse failures and packets not yet handled.
     */
    long queued = 0;
    long processed = 0;

    Thread thread;
    UdpListener listener;
    /**
     * Stays null until start sets it.
     */
    Boolean finished = null;

    private UdpParser parser;
    private UdpConsumer consumer;

    public UdpManager(final UdpParser aParser, final UdpConsumer aConsumer,
                               final int aPort, final long aTimeout,
                               final int aBufferSize) {
        this(new UdpListener(aPort, aTimeout, aBufferSize), aParser, aConsumer);
    }

    public UdpManager(final UdpListener aListener, final UdpParser aParser, final UdpConsumer aConsumer) {
        setListener(aListener);
        parser = aParser;
        consumer = aConsumer;
        // The worker runs this object's run method but is only started in start; as a daemon it
        // does not keep the JVM alive.
        thread = new Thread(null, this, "NetFlow Collector");
        thread.setDaemon(true);
    }

    public void setListener(final UdpListener aListener) {
        listener = aListener;
        // Registers this manager with the listener, so received packets arrive in process.
        listener.setProcessor(this);
    }

    public void start() {
        finished = false;
        listener.start();
        thread.start();

        Logger.getLogger(LOG).debug("UdpManager started");
    }

    public void stop() {
        finished = true;
        listener.stop();
        // The interrupt wakes a worker blocked in wait; it then drains whatever is queued,
        // processes it, and the loop exits on seeing finished.
        thread.interrupt();
    }

    @Override
    public void process(DatagramPacket p) {
        // Called on the listener thread. The lock on datagrams guards the queue and both counters,
        // and notify wakes the worker blocked in getNewDatagrams.
        // The listener reuses its receive buffer, so the bytes are copied before queuing.
        p.setData(Arrays.copyOfRange(p.getData(), p.getOffset(), p.getOffset() + p.getLength()));
        synchronized (datagrams) {
            datagrams.add(p);
            queued++;
            datagrams.notify();
        }

        Logger.getLogger(LOG).debug("UdpManager accepted a DatagramPacket (" + p + ") for processing");
    }

    @Override
    public void run() {
        // finished is checked only between batches, so a batch already taken from the queue is
        // processed in full before the thread ends.
        while (!finished) {
            List<DatagramPacket> newDatagrams = getNewDatagrams();
            Logger.getLogger(LOG).debug("UdpManager found new datagrams to process: " + newDatagrams);
            processNewDatagrams(newDatagrams);
            Logger.getLogger(LOG).debug("UdpManager processed datagrams: " + newDatagrams);
        }
    }

    private void processNewDatagrams(List<DatagramPacket> newDatagrams) {
        Logger.getLogger(LOG).debug("Processing a datagram");
        for (DatagramPacket d : newDatagrams) {
            try {
                UdpPacket p = parser.createPacket(d);

                // Incremented before the consumer is called, so a packet counts as processed once
                // parsed. Only UdpParsingException is caught, so any other exception from the
                // parser or consumer leaves run and ends the worker thread.
                synchronized(datagrams) {
                    processed++;
                }

                consumer.process(p);
            }
            catch (UdpParsingException e) {
                Logger.getLogger(LOG).error("Error parsing NetFlow packet", e);
            }
        }
    }

    private List<DatagramPacket> getNewDatagrams() {
        List<DatagramPacket> results = new LinkedList<DatagramPacket>();
        synchronized (datagrams) {
            try {
                // Packets queued while the previous batch was processed must not wait for the next notify
                if (datagrams.isEmpty()) {
                    // A single wait: if it returns with nothing queued, whether by interrupt or
                    // spurious wakeup, an empty list is returned and run loops again.
                    datagrams.wait();
                }
            }
            catch (InterruptedException e) {
                // Expected for datagrams thread to exit
            }

            while (!datagrams.isEmpty()) {
                results.add(datagrams.remove());
            }

            return results;
        }
    }
}
