/*
 * Holds the fields of a fixed-width session header and converts them to and from bytes. parse
 * reads them from a byte array at an offset, and write emits them in the same layout through a
 * FieldWriter. reset supplies defaults, and parse calls it first so fields it skips keep those
 * defaults. The mode is stored as a letter and the version as a number, both exposed through
 * integer codes.
 */
package EvneRel;

class SessionHeader {
   private String name;
   private String remotePassword;
   private String userData;
   private String sendFlag;
   private String receiveFlag;
   private String reserveFlag;
   private String sendReceiveMode;
   private String creditFlag;
   private int version;
   private int bufferSize;
   private int credit;
   private byte[] headerBytes;

   public SessionHeader() {
      this.reset();
   }

   public void reset() {
      this.name = "";
      this.remotePassword = "";
      this.userData = "";
      this.sendFlag = "Y";
      this.receiveFlag = "N";
      this.reserveFlag = "N";
      this.sendReceiveMode = "B";
      this.creditFlag = "N";
      this.version = 1;
      this.bufferSize = 2048;
      this.credit = 99;
      this.headerBytes = ByteConstants.DEFAULT_HEADER_BYTES;
   }

   public String getName() {
      return this.name;
   }

   public String getPassword() {
      return this.remotePassword;
   }

   public String getSendFlag() {
      return this.sendFlag;
   }

   /**
    * Maps B to 0, S to 1 and R to 2, ignoring case; any other letter reads as 0, like B.
    */
   public int getSendReceiveCode() {
      if (this.sendReceiveMode.equalsIgnoreCase("B")) {
         return 0;
      } else if (this.sendReceiveMode.equalsIgnoreCase("S")) {
         return 1;
      } else {
         return this.sendReceiveMode.equalsIgnoreCase("R") ? 2 : 0;
      }
   }

   public int getBufferSize() {
      return this.bufferSize;
   }

   public int getCredit() {
      return this.credit;
   }

   /**
    * Version 1 gives 0, 2 gives 1, 4 gives 2, and 5, 3 or any other gives 3. setVersion maps codes
    * back, so code 3 sets version 5.
    */
   public int getVersionCode() {
      switch(this.version) {
      case 1:
         return 0;
      case 2:
         return 1;
      case 3:
      default:
         return 3;
      case 4:
         return 2;
      case 5:
         return 3;
      }
   }

   public boolean isCreditEnabled() {
      return toFlag(this.creditFlag);
   }

   public void setName(String name) {
      this.name = name;
   }

   public void setPassword(String remotePassword) {
      this.remotePassword = remotePassword;
   }

   public void setSendFlag(String sendFlag) {
      this.sendFlag = sendFlag;
   }

   /**
    * Unknown codes fall back to B, so the mode is always B, S or R after this call.
    */
   public void setSendReceiveMode(int sendReceiveCode) {
      if (sendReceiveCode == 0) {
         this.sendReceiveMode = "B";
      } else if (sendReceiveCode == 2) {
         this.sendReceiveMode = "R";
      } else if (sendReceiveCode == 1) {
         this.sendReceiveMode = "S";
      } else {
         this.sendReceiveMode = "B";
      }

   }

   public void setBufferSize(int bufferSize) {
      this.bufferSize = bufferSize;
   }

   public void setCredit(int credit) {
      this.credit = credit;
   }

   public void setVersion(int version) {
      switch(version) {
      case 0:
         this.version = 1;
         break;
      case 1:
         this.version = 2;
         break;
      case 2:
         this.version = 4;
         break;
      case 3:
         this.version = 5;
         break;
      default:
         this.version = 5;
      }

   }

   public void setCreditEnabled(boolean creditEnabled) {
      this.creditFlag = toFlagString(creditEnabled);
   }

   private boolean toFlag(String flag) {
      return flag.equalsIgnoreCase("Y");
   }

   private String toFlagString(boolean value) {
      return value ? "Y" : "N";
   }

   /**
    * Unlike isCreditEnabled, this also needs version 5 or higher, so a Y flag on an older version
    * reads false here and is not written.
    */
   public boolean hasCreditFlag() {
      return this.version >= 5 && this.toFlag(this.creditFlag);
   }

   /**
    * The byte at offset is skipped; write fills it with X. Fields follow as version at +1 width 1,
    * name +2 width 25, remote password +27 width 8, buffer size +35 width 5, mode +40, then the
    * receive, send and reserve flags at +41 to +43. After those come credit at +44 width 3, the
    * credit flag at +47 for version 5 or higher, user data at +52 width 8 and one header byte at
    * +60. Non-numeric version, size or credit text makes Integer.parseInt throw.
    */
   public void parse(byte[] b, int offset) {
      this.reset();
      this.version = Integer.parseInt(ByteUtils.readString(b, offset + 1, 1));
      this.name = ByteUtils.readString(b, offset + 2, 25).trim();
      this.remotePassword = ByteUtils.readString(b, offset + 27, 8).trim();
      this.bufferSize = Integer.parseInt(ByteUtils.readString(b, offset + 35, 5));
      this.sendReceiveMode = ByteUtils.readString(b, offset + 40, 1).trim();
      this.receiveFlag = ByteUtils.readString(b, offset + 41, 1).trim();
      this.sendFlag = ByteUtils.readString(b, offset + 42, 1).trim();
      this.reserveFlag = ByteUtils.readString(b, offset + 43, 1).trim();
      this.credit = Integer.parseInt(ByteUtils.readString(b, offset + 44, 3));
      if (this.version >= 5) {
         this.creditFlag = ByteUtils.readString(b, offset + 47, 1).trim();
      }

      this.userData = ByteUtils.readString(b, offset + 52, 8).trim();
      this.headerBytes = ByteUtils.copyBytes(b, offset + 60, 1);
   }

   public void write(FieldWriter writer) {
      writer.write("X");
      writer.write("" + this.version);
      writer.writeField(this.name, 25, "Remote SSID code");
      writer.writeField(this.remotePassword, 8, "Remote Password");
      writer.writeNumber(this.bufferSize, 5, "Data Exchange Buffer Size");
      writer.writeField(this.sendReceiveMode, 1, "Send/Receive Capabilities");
      writer.write(this.receiveFlag);
      writer.write(this.sendFlag);
      writer.write(this.reserveFlag);
      writer.writeNumber(this.credit, 3, "Credit");
      // Both branches fill five characters, so user data always starts at +52 as parse expects;
      // version 5 puts the credit flag in the first of them.
      if (this.version < 5) {
         writer.writeField("", 5, "Reserved");
      } else {
         writer.write(this.hasCreditFlag() ? "Y" : "N");
         writer.writeField("", 4, "Reserved");
      }

      writer.writeField(this.userData, 8, "User Data");
      writer.writeBytes(this.headerBytes);
   }

   /**
    * Only B is both-way; S is send-only and R receive-only.
    */
   public boolean isSendReceiveBoth() {
      return this.sendReceiveMode.equalsIgnoreCase("B");
   }
}
