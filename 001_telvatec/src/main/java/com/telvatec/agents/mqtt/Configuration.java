/*
 * Holds one immutable set of settings for an MQTT stream: broker connection, credentials, topics,
 * payload template, write handling and TLS material. Instances are made only through the nested
 * Builder. The Builder starts every field at a default, lets callers override values in a chain,
 * and passes itself to the private constructor, which copies each value across. newInstance
 * rebuilds a configuration by feeding an existing one back through a fresh Builder, so the
 * builder's rules, such as the timeout floor, apply again.
 */
package com.telvatec.agents.mqtt;

import com.telvatec.common.StreamID;
import com.telvatec.common.payload.TemplateEngineConfig;
import com.telvatec.common.protobuf.Iotapi;
import com.telvatec.common.security.Password;
import com.telvatec.common.security.SSLContextFactory;
import com.telvatec.common.serialization.Version;

public final class Configuration
{
   /**
    * Lowest timeout the builder accepts; smaller values are raised to it, and getTimeoutSecs
    * asserts the result.
    */
   private final static int timeoutFloorSecs = 1;

   /* Required parameters */
   private final Double version;
   private final StreamID stream;
   private final String agentName;
   private final Integer updateRateMS;
   private final Integer bufferSize;
   private final Integer chunkSize;
   private final Integer timeoutSecs;
   private final String broker;


   private final Integer qualityOfService;

   /* Optional parameters */
   private final String user;
   private final String password;
   private final String clientId;
   private final String topic;
   private final TemplateEngineConfig templateEngineConfig;
   private final String lifeCycleTopic;
   private final String lastWillMessage;
   private final boolean acceptWrites;
   private final String writeTopic;
   private final boolean wideFormat;
   private final boolean useClientCertificate;
   private final SSLContextFactory.TLSVersion tlsVersion;

   private final byte[] cert;  // null allowed
   /**
    * Always a non-null Password object; the constructor loads the builder's bytes into it with
    * setPassword, and newInstance reads them back with getPlainText.
    */
   private final Password pk = new Password();  // null allowed

   /**
    * Each setter stores its argument and returns the same Builder, so calls can be chained in any
    * order; build may be called more than once, and each call makes a new Configuration from the
    * current values.
    */
   public static class Builder
   {
      /**
       * Fields left unset keep these defaults; tlsVersion, cert and pk have no initializer and
       * stay null unless their setters are called.
       */
      private StreamID stream = new StreamID(1);
      private String agentName = "";
      private Integer updateRateMS = 300000;
      private Integer bufferSize = 10000;
      private Integer chunkSize = 1000;
      private Integer timeoutSecs = 5;
      private String broker = "tcp://localhost:1883"; // default for MQTT.
      private Integer qualityOfService = 0;
      private String user = "";
      private String password = "";
      private String clientId = "";
      private String topic = "";
      private TemplateEngineConfig templateEngineConfig = new TemplateEngineConfig(Iotapi.TemplateEngine.DEFAULT_ENGINE,
            "timestamp |TIME|\n|values| name=values;itemName=id;itemValue=v;itemQuality=q;itemUnixTimeStamp=t");
      private String lifeCycleTopic = "";
      private String lastWillMessage = "";
      private boolean acceptWrites = false;
      private String writeTopic = "iotgateway/write";
      private boolean wideFormat = false;
      private boolean useClientCertificate = false;
      private SSLContextFactory.TLSVersion tlsVersion;
      private byte[] cert;
      private byte[] pk;

      Builder() { }

      Builder stream(final StreamID stream)
      {
         this.stream = stream;
         return this;
      }

      Builder agentName(final String name)
      {
         this.agentName = name;
         return this;
      }

      Builder updateRateMS(final Integer updateRate)
      {
         this.updateRateMS = updateRate;
         return this;
      }

      Builder bufferSize(final Integer size)
      {
         this.bufferSize = size;
         return this;
      }

      Builder chunkSize(final Integer size)
      {
         this.chunkSize = size;
         return this;
      }

      /**
       * Clamps to timeoutFloorSecs; the argument is unboxed for the comparison, so it must not be
       * null. For example 0 or -3 become 1, while 5 stays 5.
       */
      Builder timeoutSecs(final Integer timeoutSecs )
      {
         // Less than 1 second gets set to 1 minimum.
         this.timeoutSecs = timeoutSecs < timeoutFloorSecs ? timeoutFloorSecs : timeoutSecs;
         return this;
      }

      Builder broker(final String broker)
      {
         this.broker = broker;
         return this;
      }

      Builder qualityOfService(final Integer qos)
      {
         this.qualityOfService = qos;
         return this;
      }

      Builder user(final String user)
      {
         this.user = user;
         return this;
      }

      Builder password(final String password)
      {
         this.password = password;
         return this;
      }

      Builder clientId(final String clientId)
      {
         this.clientId = clientId;
         return this;
      }

      Builder topic(final String topic)
      {
         this.topic = topic;
         return this;
      }

      Builder templateEngineConfig(final Iotapi.TemplateEngine engineType, final String template)
      {
         // Replaces the default TemplateEngineConfig with a new one built from the given engine
         // type and template text.
         this.templateEngineConfig = new TemplateEngineConfig(engineType, template);
         return this;
      }

      public Builder lifeCycleTopic(final String lifeCycleTopic)
      {
         this.lifeCycleTopic = lifeCycleTopic;
         return this;
      }

      public Builder lastWillMessage(final String lastWillMessage)
      {
         this.lastWillMessage = lastWillMessage;
         return this;
      }

      public Builder acceptWrites (final boolean acceptWrites)
      {
         this.acceptWrites = acceptWrites;
         return this;
      }

      public Builder writeTopic(final String writeTopic)
      {
         this.writeTopic = writeTopic;
         return this;
      }

      public Builder wideFormat(boolean wideFormat)
      {
         this.wideFormat = wideFormat;
         return this;
      }

      public Builder useClientCertificate(boolean useClientCertificate) {
         this.useClientCertificate = useClientCertificate;
         return this;
      }

      public Builder tlsVersion(SSLContextFactory.TLSVersion tlsVersion) {
         this.tlsVersion = tlsVersion;
         return this;
      }

      /**
       * Keeps a reference to the given array; neither this setter nor the constructor takes a
       * copy, so later changes to the array show through getCert.
       */
      public Builder cert(byte[] cert) {
         this.cert = cert;
         return this;
      }

      public Builder pk(byte[] pk) {
         this.pk = pk;
         return this;
      }

      public Configuration build() { return new Configuration(this); }
   }

   /**
    * Copies each builder field across; later use of the same builder does not affect this
    * instance, apart from shared object references such as the cert array and the template config.
    */
   private Configuration(Builder builder)
   {
      // Taken from Version.getVersion() at construction rather than from the builder, so
      // newInstance stamps the copy with the current version instead of the source's.
      version = Version.getVersion();
      this.stream = builder.stream;
      this.agentName = builder.agentName;
      this.updateRateMS = builder.updateRateMS;
      this.bufferSize = builder.bufferSize;
      this.chunkSize = builder.chunkSize;
      this.timeoutSecs = builder.timeoutSecs;
      this.broker = builder.broker;
      this.qualityOfService = builder.qualityOfService;
      this.user = builder.user;
      this.password = builder.password;
      this.clientId = builder.clientId;
      this.topic = builder.topic;
      this.templateEngineConfig = builder.templateEngineConfig;
      this.lifeCycleTopic = builder.lifeCycleTopic;
      this.lastWillMessage = builder.lastWillMessage;
      this.acceptWrites = builder.acceptWrites;
      this.writeTopic = builder.writeTopic;
      this.wideFormat = builder.wideFormat;
      this.useClientCertificate = builder.useClientCertificate;
      this.tlsVersion = builder.tlsVersion;
      this.cert = builder.cert;
      this.pk.setPassword(builder.pk);
   }

   public static Builder newBuilder()
   {
      return new Builder();
   }

   /**
    * Copies c by replaying each of its values through a new Builder. The timeout passes the floor
    * again unchanged, since it is already at least 1. The template config is rebuilt from its
    * engine type and template, and the cert array is shared with c rather than copied.
    */
   public static Configuration newInstance(Configuration c)
   {
      return newBuilder()
              .stream(c.stream)
              .agentName(c.agentName)
              .updateRateMS(c.updateRateMS)
              .bufferSize(c.bufferSize)
              .chunkSize(c.chunkSize)
              .timeoutSecs(c.timeoutSecs)
              .broker(c.broker)
              .qualityOfService(c.qualityOfService)
              .user(c.user)
              .password(c.password)
              .clientId(c.clientId)
              .topic(c.topic)
              .templateEngineConfig(c.templateEngineConfig.getEngineType(), c.templateEngineConfig.getTemplate())
              .lifeCycleTopic(c.lifeCycleTopic)
              .lastWillMessage(c.lastWillMessage)
              .acceptWrites(c.acceptWrites)
              .writeTopic(c.writeTopic)
              .wideFormat(c.wideFormat)
              .useClientCertificate(c.useClientCertificate)
              .tlsVersion(c.tlsVersion)
              .cert(c.cert)
              .pk(c.pk.getPlainText())
              .build();
   }

   public StreamID getStream()
   {
      return stream;
   }

   public String getAgentName()
   {
      return agentName;
   }

   public Integer getUpdateRateMS()
   {
      return updateRateMS; }

   public Integer getBufferSize()
   {
      return bufferSize;
   }

   public Integer getChunkSize()
   {
      return chunkSize;
   }

   public Integer getTimeoutSecs()
   {
      // Holds because both the builder's default of 5 and its setter keep the value at or above
      // timeoutFloorSecs; the check runs only when assertions are enabled.
      assert (timeoutSecs >= timeoutFloorSecs);
      return timeoutSecs;
   }

   public String getBroker()
   {
      return broker;
   }

   public Integer getQualityOfService()
   {
      return qualityOfService;
   }

   public String getUser()
   {
      return user;
   }

   public String getPassword()
   {
      return password;
   }

   public String getClientId()
   {
      return clientId;
   }

   public String getTopic()
   {
      return topic;
   }

   public TemplateEngineConfig getTemplateEngineConfig()
   {
      return templateEngineConfig;
   }

   public String getLifeCycleTopic()
   {
      return lifeCycleTopic;
   }

   public String getLastWillMessage()
   {
      return lastWillMessage;
   }

   public boolean getAcceptWrites()
   {
      return acceptWrites;
   }

   public String getWriteTopic()
   {
      return writeTopic;
   }

   public boolean getWideFormat()
   {
      return wideFormat;
   }

   public boolean getUseClientCertificate()
   {
      return useClientCertificate;
   }

   public SSLContextFactory.TLSVersion getTLSVersion()
   {
      // Null when the builder's tlsVersion was never set.
      return tlsVersion;
   }

   public byte[] getCert()
   {
      // May be null, since the builder has no default certificate; returns the same array instance
      // that was passed in, not a copy.
      return cert;
   }

   public Password getPk()
   {
      // Returns the internal Password object itself, so callers share it with this configuration.
      return pk;
   }
}
