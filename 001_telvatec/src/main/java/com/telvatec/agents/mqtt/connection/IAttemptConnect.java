package com.telvatec.agents.mqtt.connection;

interface IAttemptConnect
{
   /**
    * 
    * @return true if connected, else false if unable to establish connection within the current timeout window.
    */
   public boolean attemptConnect();
}
