/*
 * Splits a multi-host JDBC URI into one URI per host, shuffles them and hands them out through
 * fetchUri. With more than one host it rotates round-robin, skipping URIs marked failed by
 * markCurrentUriFailure until timeout milliseconds have passed since they were last handed out.
 * markCurrentUriFailure applies to the URI from the latest successful fetchUri, so calls must come
 * in that order.
 */
package org.apache.hadoop.hive.jdbc;

import java.util.ArrayList;
import java.util.Collections;

public class JdbcUriGroup {

  private ArrayList<JdbcUri> uris = new ArrayList<JdbcUri>();
  private boolean isHAMode;
  private int index;
  private int currentUriIndex;
  private long timeout;

  private void parseUri(String uri) {
    String[] parts = uri.split("/");
    String[] hostports = parts[2].split(",");
    String prefix = parts[0] + "//";
    String databaseName;
    if (parts.length > 3) {
      databaseName = parts[3];
    } else {
      databaseName = "default";
    }

    for (String hp : hostports) {
      String[] hostport = hp.split(":");
      int port = 10000;
      String host = hostport[0];
      try {
        port = Integer.parseInt(hostport[1]);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }

      String singleUri = String.format(
              "%s%s:%d/%s",
              prefix,
              host,
              port,
              databaseName
      );

      uris.add(new JdbcUri(singleUri));
      Collections.shuffle(uris);
    }
  }

  public JdbcUriGroup(String uri, long timeout) {
    parseUri(uri);
    this.timeout = timeout;
    this.isHAMode = uris.size() > 1;
    this.index = 0;
    this.currentUriIndex = -1;
  }
  
  public String fetchUri()
  {
    // A single host is always at index 0 and is returned without bookkeeping.
    if( !this.isHAMode)
      return uris.get(index).uri;

    String uri = null;
    int tryCnt = 0;
    long currTime =  System.currentTimeMillis();

    //find next valid uri.
    while( tryCnt < uris.size() && uri == null){
      JdbcUri jdbcUri = uris.get(index);
      if(jdbcUri.isAvailable)
        uri = jdbcUri.uri;
      else{
        // A failed URI becomes eligible again once timeout ms have passed since it was last
        // chosen.
        if( currTime -jdbcUri.lastConnectionTime > timeout ){
          uri = jdbcUri.uri;
        }
      }

      // Choosing a URI clears its failure mark and records which entry markCurrentUriFailure will
      // update.
      if( uri != null){
        jdbcUri.isAvailable = true;
        currentUriIndex = index;
        jdbcUri.lastConnectionTime= currTime;
        jdbcUri.connectionTimes ++;
      }

      // index advances even after a hit, so the next call starts at the following URI.
      index = (index + 1) % uris.size();
      tryCnt++;
    }
    
    // Every URI failed within the timeout, so null is returned and no failure can be marked.
    if( uri == null ){
      currentUriIndex = -1;
    }

    return uri;
  }
  
  public void markCurrentUriFailure(Exception e){
    if( currentUriIndex < 0){
      throw new RuntimeException("No uri has been choosen this time.");
    }

    uris.get(currentUriIndex).failedTimes ++;
    uris.get(currentUriIndex).isAvailable = false;
    uris.get(currentUriIndex).ex=e;
  }

  public String getAllFailureException(){
    StringBuffer sb = new StringBuffer();
    for(JdbcUri ug : uris){
      sb.append(String.format("Connect %s : %s%n", ug.uri, ug.ex.getMessage()));
    }
    return sb.toString();
  }
  public boolean isHAMode(){
    return this.isHAMode;
  }
}
