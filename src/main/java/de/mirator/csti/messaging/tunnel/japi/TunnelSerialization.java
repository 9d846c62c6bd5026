/*
 * Exposes the tunnel message serializers and the tunnel deserializer to Java callers as static
 * fields. Each value is read once from the singleton instance held in MODULE$ of the tunnel
 * package's TunnelSerialization object when this class is initialized.
 */
package de.mirator.csti.messaging.tunnel.japi;

import de.mirator.csti.messaging.serialization.APIDeserializer;
import de.mirator.csti.messaging.serialization.Serializer;
import de.mirator.csti.messaging.tunnel.Publish;
import de.mirator.csti.messaging.tunnel.Register;
import de.mirator.csti.messaging.tunnel.RegisterAck;
import de.mirator.csti.messaging.tunnel.Subscribe;
import de.mirator.csti.messaging.tunnel.SubscribeAck;
import de.mirator.csti.messaging.tunnel.Unsubscribe;
import de.mirator.csti.messaging.tunnel.UnsubscribeAck;

/**
 *
 * Java API for TunnelSerialization
 *
 * Container for Tunnel serialization mechanisms:
 *     Serializers for tunnel messages
 *     APIDeserializer for tunnel messages
 *
 *
 */
public class TunnelSerialization {
     /**
      * Each field below is filled in declaration order during class initialization, so it keeps
      * whatever the singleton returned at that moment instead of asking the singleton again on
      * every access.
      */
     public  static Serializer<Register> RegisterFormat = de.mirator.csti.messaging.tunnel.TunnelSerialization$.MODULE$.RegisterFormat();
     public  static Serializer<RegisterAck> RegisterAckFormat = de.mirator.csti.messaging.tunnel.TunnelSerialization$.MODULE$.RegisterAckFormat();
     public  static Serializer<Subscribe> SubscribeFormat = de.mirator.csti.messaging.tunnel.TunnelSerialization$.MODULE$.SubscribeFormat();
     public  static Serializer<SubscribeAck> SubscribeAckFormat = de.mirator.csti.messaging.tunnel.TunnelSerialization$.MODULE$.SubscribeAckFormat();
     public  static Serializer<Unsubscribe> UnsubscribeFormat = de.mirator.csti.messaging.tunnel.TunnelSerialization$.MODULE$.UnsubscribeFormat();
     public  static Serializer<UnsubscribeAck> UnsubscribeAckFormat = de.mirator.csti.messaging.tunnel.TunnelSerialization$.MODULE$.UnsubscribeAckFormat();
     public  static Serializer<Publish> PublishFormat = de.mirator.csti.messaging.tunnel.TunnelSerialization$.MODULE$.PublishFormat();
    
     /**
      * A single, untyped APIDeserializer, unlike the per-message Serializer fields above; it is
      * read from the same singleton in the same initialization pass.
      */
     public  static APIDeserializer TunnelDeserializer = de.mirator.csti.messaging.tunnel.TunnelSerialization$.MODULE$.TunnelDeserializer();

}
