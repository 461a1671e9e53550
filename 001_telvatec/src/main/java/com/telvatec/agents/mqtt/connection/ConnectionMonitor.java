/*
 * Keeps retrying a connection by handing a runnable that calls IAttemptConnect.attemptConnect to a
 * KEPThread, with a 5000 ms interval. start always calls stop first. stop only stops the scheduler
 * when the started flag is set, so stop is harmless before any start.
 */
package com.telvatec.agents.mqtt.connection;

import com.telvatec.common.threading.KEPThread;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ConnectionMonitor
{
   private final static Logger LOG = LoggerFactory.getLogger(ConnectionMonitor.class);
   
   private final int autoReconnectMs;
   private final int retryMillis;
   private IAttemptConnect connectionCallback;

   private KEPThread scheduler;
   /**
    * Set by start and cleared by stop; it is the only guard on stopping the scheduler.
    */
   private boolean started;

   public ConnectionMonitor(IAttemptConnect callback)
   {
      autoReconnectMs = 5000;
      retryMillis = autoReconnectMs;
      connectionCallback = callback;
      scheduler = new KEPThread();
      started = false;
   }

   public void stop()
   {
      if (started)
      {
         LOG.debug("Stopping autoreconnector...");

         scheduler.stop();

         started = false;

         LOG.debug("Autoreconnector stopped.");
      }
   }

   public void start()
   {
      LOG.debug("Starting autoreconnector...");

      stop();
      
      scheduler.start(reconnector, retryMillis, "MQTT Autoreconnect");
      
      started = true;
      
      LOG.debug("Autoreconnector startup complete");
   }
   
   private Runnable reconnector = new Runnable()
   {
      @Override
      public void run()
      {
         // The boolean result of the attempt is discarded, so success and failure look the same to
         // this class.
         connectionCallback.attemptConnect();         
      }
   };
}
