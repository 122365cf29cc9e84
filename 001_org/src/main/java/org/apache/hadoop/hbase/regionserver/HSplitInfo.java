/*
 * Holds the outcome of a region split in one of two shapes chosen by its SplitType: an opaque
 * daughters byte array for a normal split, or ordered split keys plus one shared region id for a
 * multi split. It serializes to protobuf with a magic prefix, either plain or length-delimited.
 * Parsing reads protobuf when the prefix is present and otherwise falls back to the older Writable
 * layout, so both encodings stay readable. For a multi split, createHRegionInfoForChildren turns
 * the keys into the child region descriptors.
 */
package org.apache.hadoop.hbase.regionserver;

import com.google.protobuf.InvalidProtocolBufferException;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.SplitType;
import org.apache.hadoop.hbase.exceptions.DeserializationException;
import org.apache.hadoop.hbase.protobuf.ProtobufUtil;
import org.apache.hadoop.hbase.protobuf.generated.HBaseProtos;
import org.apache.hadoop.hbase.util.ByteStringer;
import org.apache.hadoop.io.DataInputBuffer;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableUtils;

/**
 * Holder for split information.
 * Holds either the daughters of a normal split, or the common region id
 * and the actual split points of a multi split,
 * i.e. keys of start and end of all created regions
 */
public class HSplitInfo implements Writable {
  /**
   * Decides which of the remaining fields carry meaning; write and convert branch on it.
   */
  private SplitType type;
  private byte[] daughters;
  private byte[][] splits;
  private long commonRegionId;
  
  /**
   * Leaves type null until readFields or setType runs; write and convert dereference type, so it
   * must be set first.
   */
  public HSplitInfo() {}
  public HSplitInfo(byte[] daughterRegions) {
    this.type = SplitType.NORMAL_SPLIT;
    this.daughters = daughterRegions;
  }
  public HSplitInfo(byte[][] splitKeys, long rid) {
    this.type = SplitType.MULTI_SPLIT;
    this.splits = splitKeys;
    this.commonRegionId = rid;
  }
  
  public SplitType getType() {
    return type;
  }
  
  public void setType (SplitType type) {
    this.type = type;
  }

  public byte[] getDaughters() {
    return daughters;
  }
  public void setDaughters(byte[] daughters) {
    this.daughters = daughters;
  }
  public byte[][] getSplits() {
    return this.splits;
  }
  public long getCommonRegionId() {
    return this.commonRegionId;
  }

  @Override
  @Deprecated
  public void readFields(DataInput in) throws IOException {
    // The varint is an ordinal indexing SplitType.values(), so the enum's declaration order must
    // stay stable between writer and reader.
    this.type = SplitType.values()[WritableUtils.readVInt ( in )];
    if (this.type.equals(SplitType.NORMAL_SPLIT)) {
      this.daughters = WritableUtils.readCompressedByteArray(in);
    } else {
      // Reads in the same order write emits: split count, common region id, then each compressed
      // key.
      int size = WritableUtils.readVInt(in);
      this.splits = new byte[size][];
      this.commonRegionId = WritableUtils.readVLong(in);
      for (int i = 0; i < size; i++) {
        this.splits[i] = WritableUtils.readCompressedByteArray(in);
      }
    }
  }

  @Deprecated
  private void readFields(byte[] bytes, int offset, int len) throws IOException {
    // Rejects a null array or a non-positive length before any decoding starts.
    if (bytes == null || len <= 0) {
      throw new IllegalArgumentException("Can't build a writable with empty " +
          "bytes array");
    }
    DataInputBuffer in = new DataInputBuffer();
    try {
      in.reset(bytes, offset, len);
      this.readFields(in);
    } finally {
      in.close();
    }
  }

  @Override
  @Deprecated
  public void write(DataOutput out) throws IOException {
    WritableUtils.writeVInt ( out, this.type.ordinal() );
    if(this.type.equals(SplitType.NORMAL_SPLIT)) {
      WritableUtils.writeCompressedByteArray(out, this.daughters);
    } else {
      // A null splits array is written as count 0, so it reads back as an empty array, not null.
      WritableUtils.writeVInt(out, this.splits == null ? 0 : this.splits.length);
      WritableUtils.writeVLong(out, this.commonRegionId);
      if (this.splits != null) {
        for (byte[] split : this.splits) {
          WritableUtils.writeCompressedByteArray(out, split);
        }
      }
    }
  }

  HBaseProtos.SplitInfo convert() {
    return convert(this);
  }

  public static HBaseProtos.SplitInfo convert(HSplitInfo info) {
    if (info == null) return null;
    HBaseProtos.SplitInfo.Builder builder = HBaseProtos.SplitInfo.newBuilder();
    builder.setType(info.getType().ordinal());
    // Only the fields of the chosen type are set; a normal split with null daughters leaves that
    // field absent.
    if (info.getType() == SplitType.NORMAL_SPLIT) {
      if (info.getDaughters() != null) {
        builder.setDaughters(ByteStringer.wrap(info.getDaughters()));
      }
    } else {
      builder.setCommonRegionId(info.getCommonRegionId());
      if (info.getSplits() != null) {
        for (byte[] split : info.getSplits()) {
          builder.addSplits(ByteStringer.wrap(split));
        }
      }
    }
    return builder.build();
  }

  public static HSplitInfo convert(HBaseProtos.SplitInfo proto) {
    if (proto == null) return null;
    SplitType splitType = SplitType.values()[proto.getType()];
    byte[] daughters = null;
    byte[][] splits = new byte[proto.getSplitsCount()][];
    HSplitInfo si = null;
    // A normal split whose proto lacks daughters comes back with null daughters.
    if(splitType == SplitType.NORMAL_SPLIT) {
      if(proto.hasDaughters()) {
        daughters = proto.getDaughters().toByteArray();
      }
      si = new HSplitInfo(daughters);
    } else {
      long commonRegionId = proto.getCommonRegionId();
      for(int i=0;i<proto.getSplitsCount(); i++) {
        splits[i] = proto.getSplits(i).toByteArray();
      }
      si = new HSplitInfo(splits, commonRegionId);
    }
    return si;
  }

  /**
   * @return This instance serialized with pb with pb magic prefix
   * @see #parseFrom(byte[])
   */
  public byte[] toByteArray() {
    // The result is the magic prefix followed by the protobuf message bytes, the form
    // parseFrom(byte[]) recognizes.
    byte[] bytes = convert().toByteArray();
    return ProtobufUtil.prependPBMagic(bytes);
  }

  /**
   * Catches any exception, including runtime ones from the Writable path such as an out-of-range
   * type ordinal, and returns null.
   */
  public static HSplitInfo parseFromOrNull(final byte[] b) {
    if (b == null) return null;
    try {
      return parseFromOrNull(b, 0, b.length);
    } catch (Exception ex) {
      return null;
    }
  }

  /**
   * Only DeserializationException is turned into null here; null input or a non-positive length
   * also gives null.
   */
  public static HSplitInfo parseFromOrNull(final byte[] b, int offset, final int len) {
    if (b == null || len <= 0) return null;
    try {
      return parseFrom(b, offset, len);
    } catch (DeserializationException ex) {
      return null;
    }
  }

  /**
   * @param bytes A pb serialized {@link HSplitInfo} instance with pb magic prefix
   * @return An instance of {@link HSplitInfo} made from <code>bytes</code>
   * @throws DeserializationException
   * @see #toByteArray()
   */
  public static HSplitInfo parseFrom(final byte [] bytes) throws DeserializationException {
    // Null input yields null rather than an exception.
    if (bytes == null) return null;
    return parseFrom(bytes, 0, bytes.length);
  }

  public static HSplitInfo parseFrom(final byte[] b, int offset, final int len) throws DeserializationException {
    // The protobuf body starts right after the prefix. For offset 10 and len 30 it is parsed from
    // 10 + pblen with length 30 - pblen.
    if (ProtobufUtil.isPBMagicPrefix(b, offset, len)) {
      int pblen = ProtobufUtil.lengthOfPBMagic();
      try {
        HBaseProtos.SplitInfo.Builder builder = HBaseProtos.SplitInfo.newBuilder();
        HBaseProtos.SplitInfo si = builder.mergeFrom(b, pblen + offset, len - pblen).build();
        return convert(si);
      } catch (InvalidProtocolBufferException e) {
        throw new DeserializationException(e);
      }
    } else {
      // Input without the prefix is taken as the older Writable encoding.
      try {
        HSplitInfo si = new HSplitInfo();
        si.readFields(b, offset, len);
        return si;
      } catch (IOException e) {
        throw new DeserializationException(e);
      }
    }
  }

  /**
   * @return This instance serialized with pb with pb magic prefix
   * @throws IOException
   * @see #parseFrom(DataInputStream)
   */
  public byte[] toDelimitedByteArray() throws IOException {
    return ProtobufUtil.toDelimitedByteArray(convert());
  }

  /**
   * @param in Input stream to read from.
   * @return An instance of {@link HSplitInfo} read from <code>in</code>
   * @throws IOException
   * @see #toDelimitedByteArray()
   */
  public static HSplitInfo parseFrom(final DataInputStream in) throws IOException {
    // I need to be able to move back in the stream if this is not a pb serialization so I can
    // do the Writable decoding instead.
    int pblen = ProtobufUtil.lengthOfPBMagic();
    byte [] pbuf = new byte[pblen];
    // The mark lets the prefix bytes be read again if they turn out not to be protobuf.
    if (in.markSupported()) in.mark(pblen);
    int read = in.read(pbuf);
    // A short read of the prefix fails outright instead of decoding a partial header.
    if (read != pblen) throw new IOException("read=" + read + ", wanted=" + pblen);
    if (ProtobufUtil.isPBMagicPrefix(pbuf)) {
      // Only one length-delimited message is consumed, so the stream stays positioned at the next
      // record for parseDelimitedFrom.
      return convert(HBaseProtos.SplitInfo.parseDelimitedFrom(in));
    } else {
      // Presume Writables.  Need to reset the stream since it didn't start w/ pb.
      if (in.markSupported()) {
        // Rewinds to before the prefix bytes so readFields sees the record from its first byte.
        in.reset();
        HSplitInfo si = new HSplitInfo();
        si.readFields(in);
        return si;
      } else {
        // Without mark support, the already consumed prefix bytes are put back in front of the
        // rest of the stream by chaining the two streams.
        ByteArrayInputStream bais = new ByteArrayInputStream(pbuf);
        SequenceInputStream sis = new SequenceInputStream(bais, in); // Concatenate input streams
        HSplitInfo si = new HSplitInfo();
        si.readFields(new DataInputStream(sis));
        return si;
      }
    }
  }

  /**
   * Concatenates each info's delimited form in order. Records of 12 and 20 bytes give a 32-byte
   * array with the second record starting at offset 12.
   */
  public static byte[] toDelimitedByteArray(HSplitInfo ... infos) throws IOException {
    byte[][] bytes = new byte[infos.length][];
    int size = 0;
    for (int i = 0; i < infos.length; i++) {
      bytes[i] = infos[i].toDelimitedByteArray();
      size += bytes[i].length;
    }

    byte[] result = new byte[size];
    int offset = 0;
    for (byte[] b : bytes) {
      System.arraycopy(b, 0, result, offset, b.length);
      offset += b.length;
    }
    return result;
  }

  public static List<HSplitInfo> parseDelimitedFrom(final byte[] bytes, final int offset, final int length)
      throws IOException {
    // Only null is rejected; a zero length yields an empty list.
    if (bytes == null) {
      throw new IllegalArgumentException("Can't build an object with empty bytes array");
    }
    DataInputBuffer in = new DataInputBuffer();
    List<HSplitInfo> sis= new ArrayList<HSplitInfo>();
    try {
      in.reset(bytes, offset, length);
      // Each parseFrom call consumes exactly one record, so the loop reads them back in the order
      // toDelimitedByteArray wrote them.
      while (in.available() > 0) {
      HSplitInfo si = parseFrom(in);
        sis.add(si);
      }
    } finally {
      in.close();
    }
    return sis;
  }

  public static List<HRegionInfo> createHRegionInfoForChildren(HRegionInfo parent, HSplitInfo si) {
    // Returns null for a normal split and for missing or empty split keys; callers must handle
    // null.
    if(si == null || si.getType() != SplitType.MULTI_SPLIT) return null;
    
    byte[][] splitKeys = si.getSplits();
    if (splitKeys == null) return null;
    int keys = splitKeys.length;
    if(keys == 0) return null;
    // Every child gets the same region id from the split info, and none is marked as split.
    long rid = si.getCommonRegionId();
    byte[] startKey = parent.getStartKey();
    byte[] endKey = parent.getEndKey();
    List<HRegionInfo> children = new ArrayList<HRegionInfo>(keys);
    int i = 0;
    // With k keys this makes k + 1 children. Parent [a, z) with keys b and m gives [a, b), [b, m)
    // and [m, z): the first child starts at the parent's start key and the last ends at its end
    // key.
    for(i=0; i<=keys; i++) {
      children.add(new HRegionInfo(parent.getTable(), (i==0?startKey: splitKeys[i-1]),
          (i==keys?endKey: splitKeys[i]), false, rid));
    }
    return children;
  }
}
