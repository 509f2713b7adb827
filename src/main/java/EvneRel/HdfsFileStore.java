package EvneRel;

/**
 * HDFS client whose timestamps, file list and renames are built on top of the RemoteFileClient
 * operations.
 */
class HdfsFileStore extends RemoteFileClient {
   private FileClientOwner owner;
   private DateFormatter dateFormatter = new DateFormatter();
   private TextBuffer buffer = new TextBuffer();
   public HdfsFileStore(Object fileProvider, Object parser, FileClientOwner owner) {
     super(fileProvider, parser);
     this.owner = owner;
   }
  
   /**
    * Reuses one shared buffer, so concurrent calls would overwrite each other. If formatting
    * fails, the raw millisecond value is returned.
    */
   public String formatTimestamp(long timestamp){
     buffer.clear();
     try{
       dateFormatter.setTime(timestamp);
       dateFormatter.format(buffer, "yyyy-MM-ddTHH:mm:ss.xxx'Z'");
     }catch(Exception ex) {
       buffer.appendNumber(timestamp);
     }
     return buffer.getValue();
   }
 
   /**
    * Adds a line to the text that the next writeFile stores.
    */
   public void writeLine(String data){
     writeRemote(data);
   }

   /**
    * Stores the lines written so far into the file at the path given, which must be there,
    * replacing its content. The file list is replaced with just this file before it is stored.
    */
   public void writeFile(String path){
       RemoteFileInfo hdfsFile = new RemoteFileInfo();
       readRemote(path, hdfsFile);
       getFiles().clear();
       getFiles().add(hdfsFile);
       storeRemote(path);
   }
   

   /**
    * Only StreamException means "not found". Other exceptions propagate.
    */
   public boolean tryReadFile(String filePath) {
     RemoteFileInfo hdfsFile = new RemoteFileInfo();
     try {
       readRemote(filePath, hdfsFile);
     } catch (StreamException e) {
       return false;
     }
     return true;
   }
  
   public void deleteFile(String path) {
     deleteRemote(path);
   }
   
   public void makeDirectory(String path) {
     createRemoteDirectory(path);
   }
   
   public void removeDirectory(String path) {
     deleteRemote(path);
   }
   
   /**
    * Renames within the same directory: "/data/a.txt" with "b.txt" gives "/data/b.txt".
    */
   public void renameFile(String oldPath, String newName) {
     TextBuffer filePath = new TextBuffer();
     filePath.assign(oldPath);
     filePath.retain(0, filePath.lastIndexOf('/') + 1);
     filePath.append(newName);
     renameRemote(oldPath, filePath.getValue());
   }
   
   public void listFiles(String path) {
     listRemote(path);
   }
  
   public void copyFile(String sourcePath, String newName) {
     // Always throws with code 601.
     throw new StreamException(601, "CopyFile is not supported for HadoopDFS.");
   }
   
   
}
