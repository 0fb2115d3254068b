package com.google.crypto.tink.proto;

// Parameters of ML-DSA keys.
public final class JwtMlDsaKeyFormat extends
    com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite<
        JwtMlDsaKeyFormat, JwtMlDsaKeyFormat.Builder> implements
    // @@protoc_insertion_point(message_implements:com.google.crypto.tink.proto.JwtMlDsaKeyFormat)
    JwtMlDsaKeyFormatOrBuilder {
  private JwtMlDsaKeyFormat() {
  }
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

  public static final int ALGORITHM_FIELD_NUMBER = 2;
  private int algorithm_;
  /**
   * <pre>
   * ML-DSA instance
   * </pre>
   *
   * <code>.google.crypto.tink.JwtMlDsaAlgorithm algorithm = 2;</code>
   * @return The algorithm.
   */
  @java.lang.Override
  public JwtMlDsaAlgorithm getAlgorithm() {
    JwtMlDsaAlgorithm result = JwtMlDsaAlgorithm.forNumber(algorithm_);
    return result == null ? JwtMlDsaAlgorithm.UNRECOGNIZED : result;
  }
  /**
   * <pre>
   * ML-DSA instance
   * </pre>
   *
   * <code>.google.crypto.tink.JwtMlDsaAlgorithm algorithm = 2;</code>
   * @return The enum numeric value on the wire for algorithm.
   */
  @java.lang.Override
  public int getAlgorithmValue() {
    return algorithm_;
  }
  /**
   * <pre>
   * ML-DSA instance
   * </pre>
   *
   * <code>.google.crypto.tink.JwtMlDsaAlgorithm algorithm = 2;</code>
   * @param value The enum numeric value on the wire for algorithm to set.
   */
  private void setAlgorithmValue(int value) {
    algorithm_ = value;
  }
  /**
   * <pre>
   * ML-DSA instance
   * </pre>
   *
   * <code>.google.crypto.tink.JwtMlDsaAlgorithm algorithm = 2;</code>
   * @param value The algorithm to set.
   */
  private void setAlgorithm(com.google.crypto.tink.proto.JwtMlDsaAlgorithm value) {
    algorithm_ = value.getNumber();

  }
  /**
   * <pre>
   * ML-DSA instance
   * </pre>
   *
   * <code>.google.crypto.tink.JwtMlDsaAlgorithm algorithm = 2;</code>
   */
  private void clearAlgorithm() {

    algorithm_ = 0;
  }

  public static com.google.crypto.tink.proto.JwtMlDsaKeyFormat parseFrom(
      java.nio.ByteBuffer data)
      throws com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException {
    return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static com.google.crypto.tink.proto.JwtMlDsaKeyFormat parseFrom(
      java.nio.ByteBuffer data,
      com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException {
    return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static com.google.crypto.tink.proto.JwtMlDsaKeyFormat parseFrom(
      com.google.crypto.tink.shaded.protobuf.ByteString data)
      throws com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException {
    return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static com.google.crypto.tink.proto.JwtMlDsaKeyFormat parseFrom(
      com.google.crypto.tink.shaded.protobuf.ByteString data,
      com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException {
    return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static com.google.crypto.tink.proto.JwtMlDsaKeyFormat parseFrom(byte[] data)
      throws com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException {
    return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static com.google.crypto.tink.proto.JwtMlDsaKeyFormat parseFrom(
      byte[] data,
      com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException {
    return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static com.google.crypto.tink.proto.JwtMlDsaKeyFormat parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input);
  }
  public static com.google.crypto.tink.proto.JwtMlDsaKeyFormat parseFrom(
      java.io.InputStream input,
      com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static com.google.crypto.tink.proto.JwtMlDsaKeyFormat parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input);
  }
  public static com.google.crypto.tink.proto.JwtMlDsaKeyFormat parseDelimitedFrom(
      java.io.InputStream input,
      com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static com.google.crypto.tink.proto.JwtMlDsaKeyFormat parseFrom(
      com.google.crypto.tink.shaded.protobuf.CodedInputStream input)
      throws java.io.IOException {
    return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input);
  }
  public static com.google.crypto.tink.proto.JwtMlDsaKeyFormat parseFrom(
      com.google.crypto.tink.shaded.protobuf.CodedInputStream input,
      com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }

  public static Builder newBuilder() {
    return (Builder) DEFAULT_INSTANCE.createBuilder();
  }
  public static Builder newBuilder(com.google.crypto.tink.proto.JwtMlDsaKeyFormat prototype) {
    return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
  }

  /**
   * <pre>
   * Parameters of ML-DSA keys.
   * </pre>
   *
   * Protobuf type {@code com.google.crypto.tink.proto.JwtMlDsaKeyFormat}
   */
  public static final class Builder extends
      com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.Builder<
        com.google.crypto.tink.proto.JwtMlDsaKeyFormat, Builder> implements
      // @@protoc_insertion_point(builder_implements:com.google.crypto.tink.proto.JwtMlDsaKeyFormat)
      com.google.crypto.tink.proto.JwtMlDsaKeyFormatOrBuilder {
    // Construct using com.google.crypto.tink.proto.JwtMlDsaKeyFormat.newBuilder()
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
     * <pre>
     * ML-DSA instance
     * </pre>
     *
     * <code>.google.crypto.tink.JwtMlDsaAlgorithm algorithm = 2;</code>
     * @return The enum numeric value on the wire for algorithm.
     */
    @java.lang.Override
    public int getAlgorithmValue() {
      return instance.getAlgorithmValue();
    }
    /**
     * <pre>
     * ML-DSA instance
     * </pre>
     *
     * <code>.google.crypto.tink.JwtMlDsaAlgorithm algorithm = 2;</code>
     * @param value The enum numeric value on the wire for algorithm to set.
     * @return This builder for chaining.
     */
    public Builder setAlgorithmValue(int value) {
      copyOnWrite();
      instance.setAlgorithmValue(value);
      return this;
    }
    /**
     * <pre>
     * ML-DSA instance
     * </pre>
     *
     * <code>.google.crypto.tink.JwtMlDsaAlgorithm algorithm = 2;</code>
     * @return The algorithm.
     */
    @java.lang.Override
    public com.google.crypto.tink.proto.JwtMlDsaAlgorithm getAlgorithm() {
      return instance.getAlgorithm();
    }
    /**
     * <pre>
     * ML-DSA instance
     * </pre>
     *
     * <code>.google.crypto.tink.JwtMlDsaAlgorithm algorithm = 2;</code>
     * @param value The algorithm to set.
     * @return This builder for chaining.
     */
    public Builder setAlgorithm(com.google.crypto.tink.proto.JwtMlDsaAlgorithm value) {
      copyOnWrite();
      instance.setAlgorithm(value);
      return this;
    }
    /**
     * <pre>
     * ML-DSA instance
     * </pre>
     *
     * <code>.google.crypto.tink.JwtMlDsaAlgorithm algorithm = 2;</code>
     * @return This builder for chaining.
     */
    public Builder clearAlgorithm() {
      copyOnWrite();
      instance.clearAlgorithm();
      return this;
    }

    // @@protoc_insertion_point(builder_scope:com.google.crypto.tink.proto.JwtMlDsaKeyFormat)
  }
  @java.lang.Override
  @java.lang.SuppressWarnings({"unchecked", "fallthrough"})
  protected final java.lang.Object dynamicMethod(
      com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.MethodToInvoke method,
      java.lang.Object arg0, java.lang.Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new com.google.crypto.tink.proto.JwtMlDsaKeyFormat();
      }
      case NEW_BUILDER: {
        return new Builder();
      }
      case BUILD_MESSAGE_INFO: {
          java.lang.Object[] objects = new java.lang.Object[] {
            "version_",
            "algorithm_",
          };
          java.lang.String info =
              "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0000\u0000\u0001\u000b\u0002" +
              "\f";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
      }
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        com.google.crypto.tink.shaded.protobuf.Parser<com.google.crypto.tink.proto.JwtMlDsaKeyFormat> parser = PARSER;
        if (parser == null) {
          synchronized (com.google.crypto.tink.proto.JwtMlDsaKeyFormat.class) {
            parser = PARSER;
            if (parser == null) {
              parser =
                  new DefaultInstanceBasedParser<com.google.crypto.tink.proto.JwtMlDsaKeyFormat>(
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


  // @@protoc_insertion_point(class_scope:com.google.crypto.tink.proto.JwtMlDsaKeyFormat)
  private static final com.google.crypto.tink.proto.JwtMlDsaKeyFormat DEFAULT_INSTANCE;
  static {
    JwtMlDsaKeyFormat defaultInstance = new JwtMlDsaKeyFormat();
    DEFAULT_INSTANCE = defaultInstance;
    com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.registerDefaultInstance(
      JwtMlDsaKeyFormat.class, defaultInstance);
  }

  public static com.google.crypto.tink.proto.JwtMlDsaKeyFormat getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static volatile com.google.crypto.tink.shaded.protobuf.Parser<JwtMlDsaKeyFormat> PARSER;

  public static com.google.crypto.tink.shaded.protobuf.Parser<JwtMlDsaKeyFormat> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }
}
