/*
 * Adapts a ByteBuf decoder to datagrams, wrapping each decoded message in an envelope that keeps
 * the packet's recipient and sender addresses.
 */
package de.mirator.csti.middleware.util.netty

import java.net.InetSocketAddress
import java.util

import io.netty.buffer.ByteBuf
import io.netty.channel.{ChannelHandlerContext, DefaultAddressedEnvelope}
import io.netty.handler.codec.{DatagramPacketDecoder, DecoderException, MessageToMessageDecoder}
import io.netty.util.internal.StringUtil

class AddressedEnvelopeMessageToMessageDecoder(decoder: MessageToMessageDecoder[ByteBuf]) extends DatagramPacketDecoder(decoder) {

  override def decode(ctx: ChannelHandlerContext, msg: io.netty.channel.socket.DatagramPacket, out: util.List[AnyRef]): Unit = {
    val tmpout: util.List[AnyRef] = new util.ArrayList[AnyRef]
    super.decode(ctx, msg, tmpout)
    // The parent decodes the packet into a scratch list first, and zero or several results are
    // rejected so that exactly one message goes into each envelope.
    if (tmpout.size() != 1) throw new DecoderException(StringUtil.simpleClassName(decoder) + " must produce only one message.")
    out.add(new DefaultAddressedEnvelope[AnyRef, InetSocketAddress](tmpout.get(0), msg.recipient, msg.sender))
  }
}
