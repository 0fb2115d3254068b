package com.google.crypto.tink.proto;

// ML-DSA key.
public final class JwtMlDsaPrivateKey extends
    com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite<
        JwtMlDsaPrivateKey, JwtMlDsaPrivateKey.Builder> implements
    // @@protoc_insertion_point(message_implements:com.google.crypto.tink.proto.JwtMlDsaPrivateKey)
    JwtMlDsaPrivateKeyOrBuilder {
  private JwtMlDsaPrivateKey() {
    keyValue_ = com.google.crypto.tink.shaded.protobuf.ByteString.EMPTY;
  }
  private int bitField0_;
  public static final int VERSION_FIELD_NUMBER = 1;
  private int version_;
  /**
   * <code>uint32 version = 1;</code>
   * @return The version.
   */
  @java.lang.Override
  public int getVersion() {
    return version_;
  }
  /**
   * <code>uint32 version = 1;</code>
   * @param value The version to set.
   */
  private void setVersion(int value) {

    version_ = value;
  }
  /**
   * <code>uint32 version = 1;</code>
   */
  private void clearVersion() {

    version_ = 0;
  }

  public static final int KEY_VALUE_FIELD_NUMBER = 2;
  private com.google.crypto.tink.shaded.protobuf.ByteString keyValue_;
  /**
   * <code>bytes key_value = 2;</code>
   * @return The keyValue.
   */
  @java.lang.Override
  public com.google.crypto.tink.shaded.protobuf.ByteString getKeyValue() {
    return keyValue_;
  }
  /**
   * <code>bytes key_value = 2;</code>
   * @param value The keyValue to set.
   */
  private void setKeyValue(com.google.crypto.tink.shaded.protobuf.ByteString value) {
    value.getClass();

    keyValue_ = value;
  }
  /**
   * <code>bytes key_value = 2;</code>
   */
  private void clearKeyValue() {

    keyValue_ = getDefaultInstance().getKeyValue();
  }

  public static final int PUBLIC_KEY_FIELD_NUMBER = 3;
  private com.google.crypto.tink.proto.JwtMlDsaPublicKey publicKey_;
  /**
   * <pre>
   * The public key-derivative part of this key.
   * </pre>
   *
   * <code>.google.crypto.tink.JwtMlDsaPublicKey public_key = 3;</code>
   */
  @java.lang.Override
  public boolean hasPublicKey() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <pre>
   * The public key-derivative part of this key.
   * </pre>
   *
   * <code>.google.crypto.tink.JwtMlDsaPublicKey public_key = 3;</code>
   */
  @java.lang.Override
  public com.google.crypto.tink.proto.JwtMlDsaPublicKey getPublicKey() {
    return publicKey_ == null ? com.google.crypto.tink.proto.JwtMlDsaPublicKey.getDefaultInstance() : publicKey_;
  }
  /**
   * <pre>
   * The public key-derivative part of this key.
   * </pre>
   *
   * <code>.google.crypto.tink.JwtMlDsaPublicKey public_key = 3;</code>
   */
  private void setPublicKey(com.google.crypto.tink.proto.JwtMlDsaPublicKey value) {
    value.getClass();
  publicKey_ = value;
    bitField0_ |= 0x00000001;
    }
  /**
   * <pre>
   * The public key-derivative part of this key.
   * </pre>
   *
   * <code>.google.crypto.tink.JwtMlDsaPublicKey public_key = 3;</code>
   */
  private void clearPublicKey() {  publicKey_ = null;
    bitField0_ = (bitField0_ & ~0x00000001);
  }
  /**
   * <pre>
   * The public key-derivative part of this key.
   * </pre>
   *
   * <code>.google.crypto.tink.JwtMlDsaPublicKey public_key = 3;</code>
   */
  private void mergePublicKey(com.google.crypto.tink.proto.JwtMlDsaPublicKey value) {
    value.getClass();
  if (publicKey_ != null &&
        publicKey_ != com.google.crypto.tink.proto.JwtMlDsaPublicKey.getDefaultInstance()) {
      publicKey_ =
        com.google.crypto.tink.proto.JwtMlDsaPublicKey.newBuilder(publicKey_).mergeFrom(value).buildPartial();
    } else {
      publicKey_ = value;
    }
    bitField0_ |= 0x00000001;
  }

  public static com.google.crypto.tink.proto.JwtMlDsaPrivateKey parseFrom(
      java.nio.ByteBuffer data)
      throws com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException {
    return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static com.google.crypto.tink.proto.JwtMlDsaPrivateKey parseFrom(
      java.nio.ByteBuffer data,
      com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException {
    return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static com.google.crypto.tink.proto.JwtMlDsaPrivateKey parseFrom(
      com.google.crypto.tink.shaded.protobuf.ByteString data)
      throws com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException {
    return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static com.google.crypto.tink.proto.JwtMlDsaPrivateKey parseFrom(
      com.google.crypto.tink.shaded.protobuf.ByteString data,
      com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException {
    return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static com.google.crypto.tink.proto.JwtMlDsaPrivateKey parseFrom(byte[] data)
      throws com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException {
    return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static com.google.crypto.tink.proto.JwtMlDsaPrivateKey parseFrom(
      byte[] data,
      com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException {
    return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static com.google.crypto.tink.proto.JwtMlDsaPrivateKey parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input);
  }
  public static com.google.crypto.tink.proto.JwtMlDsaPrivateKey parseFrom(
      java.io.InputStream input,
      com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static com.google.crypto.tink.proto.JwtMlDsaPrivateKey parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input);
  }
  public static com.google.crypto.tink.proto.JwtMlDsaPrivateKey parseDelimitedFrom(
      java.io.InputStream input,
      com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static com.google.crypto.tink.proto.JwtMlDsaPrivateKey parseFrom(
      com.google.crypto.tink.shaded.protobuf.CodedInputStream input)
      throws java.io.IOException {
    return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input);
  }
  public static com.google.crypto.tink.proto.JwtMlDsaPrivateKey parseFrom(
      com.google.crypto.tink.shaded.protobuf.CodedInputStream input,
      com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }

  public static Builder newBuilder() {
    return (Builder) DEFAULT_INSTANCE.createBuilder();
  }
  public static Builder newBuilder(com.google.crypto.tink.proto.JwtMlDsaPrivateKey prototype) {
    return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
  }

  /**
   * <pre>
   * ML-DSA key.
   * </pre>
   *
   * Protobuf type {@code com.google.crypto.tink.proto.JwtMlDsaPrivateKey}
   */
  public static final class Builder extends
      com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.Builder<
        com.google.crypto.tink.proto.JwtMlDsaPrivateKey, Builder> implements
      // @@protoc_insertion_point(builder_implements:com.google.crypto.tink.proto.JwtMlDsaPrivateKey)
      com.google.crypto.tink.proto.JwtMlDsaPrivateKeyOrBuilder {
    // Construct using com.google.crypto.tink.proto.JwtMlDsaPrivateKey.newBuilder()
    private Builder() {
      super(DEFAULT_INSTANCE);
    }


    /**
     * <code>uint32 version = 1;</code>
     * @return The version.
     */
    @java.lang.Override
    public int getVersion() {
      return instance.getVersion();
    }
    /**
     * <code>uint32 version = 1;</code>
     * @param value The version to set.
     * @return This builder for chaining.
     */
    public Builder setVersion(int value) {
      copyOnWrite();
      instance.setVersion(value);
      return this;
    }
    /**
     * <code>uint32 version = 1;</code>
     * @return This builder for chaining.
     */
    public Builder clearVersion() {
      copyOnWrite();
      instance.clearVersion();
      return this;
    }

    /**
     * <code>bytes key_value = 2;</code>
     * @return The keyValue.
     */
    @java.lang.Override
    public com.google.crypto.tink.shaded.protobuf.ByteString getKeyValue() {
      return instance.getKeyValue();
    }
    /**
     * <code>bytes key_value = 2;</code>
     * @param value The keyValue to set.
     * @return This builder for chaining.
     */
    public Builder setKeyValue(com.google.crypto.tink.shaded.protobuf.ByteString value) {
      copyOnWrite();
      instance.setKeyValue(value);
      return this;
    }
    /**
     * <code>bytes key_value = 2;</code>
     * @return This builder for chaining.
     */
    public Builder clearKeyValue() {
      copyOnWrite();
      instance.clearKeyValue();
      return this;
    }

    /**
     * <pre>
     * The public key-derivative part of this key.
     * </pre>
     *
     * <code>.google.crypto.tink.JwtMlDsaPublicKey public_key = 3;</code>
     */
    @java.lang.Override
    public boolean hasPublicKey() {
      return instance.hasPublicKey();
    }
    /**
     * <pre>
     * The public key-derivative part of this key.
     * </pre>
     *
     * <code>.google.crypto.tink.JwtMlDsaPublicKey public_key = 3;</code>
     */
    @java.lang.Override
    public com.google.crypto.tink.proto.JwtMlDsaPublicKey getPublicKey() {
      return instance.getPublicKey();
    }
    /**
     * <pre>
     * The public key-derivative part of this key.
     * </pre>
     *
     * <code>.google.crypto.tink.JwtMlDsaPublicKey public_key = 3;</code>
     */
    public Builder setPublicKey(com.google.crypto.tink.proto.JwtMlDsaPublicKey value) {
      copyOnWrite();
      instance.setPublicKey(value);
      return this;
      }
    /**
     * <pre>
     * The public key-derivative part of this key.
     * </pre>
     *
     * <code>.google.crypto.tink.JwtMlDsaPublicKey public_key = 3;</code>
     */
    public Builder setPublicKey(
        com.google.crypto.tink.proto.JwtMlDsaPublicKey.Builder builderForValue) {
      copyOnWrite();
      instance.setPublicKey(builderForValue.build());
      return this;
    }
    /**
     * <pre>
     * The public key-derivative part of this key.
     * </pre>
     *
     * <code>.google.crypto.tink.JwtMlDsaPublicKey public_key = 3;</code>
     */
    public Builder mergePublicKey(com.google.crypto.tink.proto.JwtMlDsaPublicKey value) {
      copyOnWrite();
      instance.mergePublicKey(value);
      return this;
    }
    /**
     * <pre>
     * The public key-derivative part of this key.
     * </pre>
     *
     * <code>.google.crypto.tink.JwtMlDsaPublicKey public_key = 3;</code>
     */
    public Builder clearPublicKey() {  copyOnWrite();
      instance.clearPublicKey();
      return this;
    }

    // @@protoc_insertion_point(builder_scope:com.google.crypto.tink.proto.JwtMlDsaPrivateKey)
  }
  @java.lang.Override
  @java.lang.SuppressWarnings({"unchecked", "fallthrough"})
  protected final java.lang.Object dynamicMethod(
      com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.MethodToInvoke method,
      java.lang.Object arg0, java.lang.Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new com.google.crypto.tink.proto.JwtMlDsaPrivateKey();
      }
      case NEW_BUILDER: {
        return new Builder();
      }
      case BUILD_MESSAGE_INFO: {
          java.lang.Object[] objects = new java.lang.Object[] {
            "bitField0_",
            "version_",
            "keyValue_",
            "publicKey_",
          };
          java.lang.String info =
              "\u0000\u0003\u0000\u0001\u0001\u0003\u0003\u0000\u0000\u0000\u0001\u000b\u0002" +
              "\n\u0003\u1009\u0000";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
      }
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        com.google.crypto.tink.shaded.protobuf.Parser<com.google.crypto.tink.proto.JwtMlDsaPrivateKey> parser = PARSER;
        if (parser == null) {
          synchronized (com.google.crypto.tink.proto.JwtMlDsaPrivateKey.class) {
            parser = PARSER;
            if (parser == null) {
              parser =
                  new DefaultInstanceBasedParser<com.google.crypto.tink.proto.JwtMlDsaPrivateKey>(
                      DEFAULT_INSTANCE);
              PARSER = parser;
            }
          }
        }
        return parser;
    }
    case GET_MEMOIZED_IS_INITIALIZED: {
        return (byte) 1;
    }
    }
    throw new NullPointerException();
  }


  // @@protoc_insertion_point(class_scope:com.google.crypto.tink.proto.JwtMlDsaPrivateKey)
  private static final com.google.crypto.tink.proto.JwtMlDsaPrivateKey DEFAULT_INSTANCE;
  static {
    JwtMlDsaPrivateKey defaultInstance = new JwtMlDsaPrivateKey();
    DEFAULT_INSTANCE = defaultInstance;
    com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.registerDefaultInstance(
      JwtMlDsaPrivateKey.class, defaultInstance);
  }

  public static com.google.crypto.tink.proto.JwtMlDsaPrivateKey getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static volatile com.google.crypto.tink.shaded.protobuf.Parser<JwtMlDsaPrivateKey> PARSER;

  public static com.google.crypto.tink.shaded.protobuf.Parser<JwtMlDsaPrivateKey> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }
}
