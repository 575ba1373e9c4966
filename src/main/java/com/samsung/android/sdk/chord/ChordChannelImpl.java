/*
 * Wraps one named channel of a ChordAgent. Outgoing calls for data, UDP data and single or
 * multi-file transfers are checked against the channel state and the joined-node list, then
 * forwarded to the agent with this channel's handle and name. The agent's numeric result codes are
 * turned into exceptions. Incoming events reach dispatchEvent as an integer code plus an event
 * object; it updates joinedNodes and calls the StatusListener. setState drives the lifecycle: 1
 * clears membership and blocks operations, 2 also drops the agent and the list.
 */
package com.samsung.android.sdk.chord;

import android.util.Log;

import com.samsung.android.sdk.chord.event.ChannelEvent;
import com.samsung.android.sdk.chord.event.DataEvent;
import com.samsung.android.sdk.chord.event.FileEvent;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Every agent call below passes the current handle and channelName, so a later setHandle changes
 * the handle used by all following calls without rebuilding the object.
 */
class ChordChannelImpl implements 
                              SchordChannel
{
    /**
     * Starts at -1, but the constructor overwrites it at once, so -1 is only seen before
     * construction finishes.
     */
    private int                          handle           = -1;
    private String                       channelName      = null;
    private SchordChannel.StatusListener listener         = null;
    /**
     * Set to null by setState(2); after that, operation methods are stopped earlier by checkState
     * or isKnownNode.
     */
    private ChordAgent                  agent            = null;
    /**
     * Names of nodes currently seen on this channel, used by isKnownNode to validate destinations.
     * The contains checks in dispatchEvent keep it free of duplicates. setState(1) empties it and
     * setState(2) sets it to null.
     */
    private ArrayList<String>            joinedNodes      = null;
    /**
     * 0 is the starting, usable state; checkState rejects only 1 and 2, so any other value also
     * counts as usable.
     */
    private int                          state            = 0;
    private boolean                      secure           = false;
    /**
     * Prepended to every log line; for a channel named "game" it is "<game> ".
     */
    private String                       logPrefix        = null;
    
    public ChordChannelImpl( int handle, ChordAgent agent, String name, boolean secure, StatusListener listener ) {
        this.handle     = handle;
        this.agent      = agent;
        this.channelName= name;
        this.listener   = listener;
        this.joinedNodes= new ArrayList<String>();
        this.secure     = secure;
        logPrefix       = "<" + name + "> "; 
    }

    
    @Override
    public String getName() {
        return channelName;
    }

    @Override
    public synchronized List<String> getJoinedNodeList() {
        if( joinedNodes == null )
            return new ArrayList<String>();
        return (List<String>)joinedNodes.clone();
    }
    
    @Override
    public void sendData( String nodeName, String payloadType, byte[][] payload) 
    throws IllegalStateException, IllegalArgumentException, RuntimeException {
        // Checks run in a fixed order: state, then destination, then payloadType. A stopped
        // channel therefore throws IllegalStateException even when the node name is also invalid.
        if( checkState() == false )
            throw new IllegalStateException( "Invalid state - " + state );
        
        if( isKnownNode(nodeName) == false )
            throw new IllegalArgumentException( "Invalid destination - " + nodeName );
        
        if( payloadType == null || payloadType.isEmpty() )
            throw new IllegalArgumentException( "Invalid payloadType" );
        
        // For these send calls the agent reports success as 1; the accept, reject and cancel calls
        // further down use 0 instead.
        int ret = agent.sendData( this.handle, nodeName, channelName, payloadType, payload );
        if( 1 == ret )
            Log.d( "chord_api", logPrefix + "sendData -" + payloadType + " to " + nodeName );
        else {
            Log.e( "chord_api", logPrefix + "sendData - " + ret );

            // 4001 and 4002 become IllegalArgumentException. The last test is always true inside
            // this else branch, so every other code becomes RuntimeException. For example, a
            // return of 4005 is logged and then thrown as "Failed to sendData".
            if( 4001 == ret )
                throw new IllegalArgumentException( "Invalid destination - " + nodeName );
            else if( 4002 == ret )
                throw new IllegalArgumentException( "Invalid payloadType - " + nodeName );
            else if( 1 != ret )
                throw new RuntimeException( "Failed to sendData - " + nodeName );
        }
    }

    @Override
    public void sendDataToAll( String payloadType, byte[][] payload) 
    throws IllegalStateException, IllegalArgumentException, RuntimeException {
        // Unlike sendData there is no isKnownNode check, so this works even while joinedNodes is
        // empty.
        if( checkState() == false )
            throw new IllegalStateException( "Invalid state - " + state );
        
        if( payloadType == null || payloadType.isEmpty() )
            throw new IllegalArgumentException( "Invalid payloadType" );
        
        // Passes null where sendData passes a node name; the rest of the call and the result-code
        // mapping match sendData.
        int ret = agent.sendData( this.handle, null, channelName, payloadType, payload );
        if( 1 == ret )
            Log.d( "chord_api", logPrefix + "sendDataToAll -" + payloadType );
        else {
            Log.e( "chord_api", logPrefix + "sendDataToAll - " + ret );

            if( 4001 == ret )
                throw new IllegalArgumentException( "Invalid destination - " + channelName );
            else if( 4002 == ret )
                throw new IllegalArgumentException( "Invalid payloadType  - " + payloadType );
            else if( 1 != ret )
                throw new RuntimeException( "Fail to sendDataToAll - " + channelName );
        }
    }

    @Override
    public String sendUdpData(String nodeName, int reliableLvl, boolean chunking, String payloadType, byte[][] payload, String payloadId) 
                throws IllegalStateException, IllegalArgumentException, RuntimeException {
        // Stays null unless the agent reports status 1; on any other status the method throws, so
        // it never returns after a failure.
        String      reqId   = null;
        
        if( checkState() == false )
            throw new IllegalStateException( "Invalid state - " + state );
        
        if( isKnownNode(nodeName) == false )
            throw new IllegalArgumentException( "Invalid destination - " + nodeName );
        
        if( payloadType == null || payloadType.isEmpty() )
            throw new IllegalArgumentException( "Invalid payloadType" );
        
        // The agent returns both a status and a request id in one UdpDataInfo; only the status
        // decides success or failure.
        ChordAgent.UdpDataInfo  dataInfo = agent.udpSendData( this.handle, nodeName, channelName, 
                                                              reliableLvl, chunking, payloadType, payload, payloadId );
        if( 1 == dataInfo.sendStatus ) {
            Log.d( "chord_api", logPrefix + "sendUdpData -" + payloadType + " to " + nodeName );
            // The returned id is whatever the agent put in reqId. Callers can compare it with the
            // reqId later passed to onUdpDataDelivered by dispatchEvent case 3202.
            reqId               = dataInfo.reqId;
        }
        else { 
            // Same mapping as sendData: 4001 and 4002 give IllegalArgumentException and every
            // other non-1 status gives RuntimeException. No error is logged on this path before
            // throwing.
            if( 4001 == dataInfo.sendStatus )
                throw new IllegalArgumentException( "Invalid destination - " + nodeName );
            else if( 4002 == dataInfo.sendStatus )
                throw new IllegalArgumentException( "Invalid payloadType - " + nodeName );
            else if( 1 != dataInfo.sendStatus )
                throw new RuntimeException( "Failed to sendData - " + nodeName );
        }
        
        return reqId;
    }

    @Override
    public String sendUdpDataToAll( int reliableLvl, boolean chunking, String payloadType, byte[][] payload, String payloadId )
            throws IllegalStateException, IllegalArgumentException, RuntimeException {
        String      reqId   = null;
        
        // Like sendDataToAll, this broadcast form skips the membership check and validates only
        // state and payloadType.
        if( checkState() == false )
            throw new IllegalStateException( "Invalid state - " + state );
        
        if( payloadType == null || payloadType.isEmpty() )
            throw new IllegalArgumentException( "Invalid payloadType" );
        
        ChordAgent.UdpDataInfo  dataInfo = agent.udpSendData( this.handle, null, channelName, 
                                                              reliableLvl, chunking, payloadType, payload, payloadId );
        if( 1 == dataInfo.sendStatus ) {
            reqId   = dataInfo.reqId;
            Log.d( "chord_api", logPrefix + "sendDataToAll -" + payloadType );
        }
        else {
            // The failure path logs the raw status before mapping it, so the numeric code is
            // visible in the log even though the exception message omits it.
            Log.e( "chord_api", logPrefix + "sendDataToAll - " + dataInfo.sendStatus );

            if( 4001 == dataInfo.sendStatus )
                throw new IllegalArgumentException( "Invalid destination - " + channelName );
            else if( 4002 == dataInfo.sendStatus )
                throw new IllegalArgumentException( "Invalid payloadType  - " + payloadType );
            else if( 1 != dataInfo.sendStatus )
                throw new RuntimeException( "Fail to sendDataToAll - " + channelName );
        }
        
        return reqId;
    }

    @Override
    public String sendFile( String nodeName, String payloadType, String filePath, int timeout) 
    throws FileNotFoundException, IllegalStateException, IllegalArgumentException, RuntimeException {
        // Becomes the agent's exchange id. The receiver later sees the same id in
        // FileEvent.exchangeId and passes it to acceptFile, rejectFile or cancelFile.
        String  exchangeId = null;
        // 0 means shareFile returned without throwing; any other value comes from parseErrorCode
        // on the exception message.
        int     error   = 0;
        
        if( checkState() == false )
            throw new IllegalStateException( "Invalid state - " + state );
        
        if( isKnownNode( nodeName ) == false )
            throw new IllegalArgumentException( "fail to sendData" );
        
        if( filePath == null || filePath.isEmpty() )
            throw new IllegalArgumentException( "invalid filePath" );
        
        try {
            // payloadType is passed through unchecked here, unlike the data-send methods.
            exchangeId = agent.shareFile( this.handle, nodeName, channelName, payloadType, filePath, timeout );
        } catch( Exception e ) {
            Log.e( "chord_api", logPrefix + "sendFile - " + e );
            // the agent reports failures as a numeric error code in the exception message
            error   = parseErrorCode( e.getMessage() );
        }
        
        // Error codes are tested before the exchange id. For example, a code of 5103, which is not
        // in this list, falls through to the last branch: exchangeId is still null there, so it
        // becomes the "there is no exchange id" RuntimeException.
        if( 5100 == error )
            throw new FileNotFoundException( "invalid file" );
        else if( 5101 == error )
            throw new IllegalArgumentException( "invalid destination" );
        else if( 5102 == error )
            throw new IllegalStateException( "There is no tmpPath" );
        else if( 5104 == error
                  || 5105 == error )
            throw new RuntimeException( "sendFile - failed!" );
        else if( exchangeId == null || exchangeId.isEmpty() )
            throw new RuntimeException( "sendFile - failed! - there is no exchange id" );
        
        Log.d( "chord_api", logPrefix + "sendFile - " + nodeName + " " + exchangeId  );
        return exchangeId;
    }
    
    @Override
    public void acceptFile( String exchangeId, int reqCode, int timeout, long startPos ) 
    throws IllegalStateException, IllegalArgumentException, RuntimeException {
        // Checks state and that the id is non-empty; it does not check whether the id belongs to a
        // pending transfer, which is left to the agent.
        if( checkState() == false )
            throw new IllegalStateException( "Invalid state - " + state );
        
        if( exchangeId == null || exchangeId.isEmpty()  )
            throw new IllegalArgumentException( "Invalid exchangeId - " + state );
        
        // For accept, reject and cancel, 0 means success; any non-zero result is logged and
        // thrown.
        int result = agent.acceptFile( this.handle, channelName, exchangeId, reqCode, timeout, startPos );
        if( 0 == result ) {
            Log.d( "chord_api", logPrefix + "acceptFile - " + exchangeId );
        } else {
            Log.e( "chord_api", logPrefix + "acceptFile - " + result );

            // 5103 gives IllegalArgumentException naming the id and channel; every other non-zero
            // result gives RuntimeException.
            if( 5103 == result )
                throw new IllegalArgumentException( "acceptFile - Failed! Invalid Id <" + exchangeId + "> channel <" + channelName + ">" );
            else if( 0 != result )
                throw new RuntimeException( "acceptFile - Failed! Id <" + exchangeId + "> channel <" + channelName + ">" );
        }
    }
    
    @Override
    public void rejectFile( String exchangeId) 
    throws IllegalStateException, IllegalArgumentException, RuntimeException {
        if( checkState() == false )
            throw new IllegalStateException( "Invalid state - " + state );
        
        if( exchangeId == null || exchangeId.isEmpty()  )
            throw new IllegalArgumentException( "Invalid exchangeId" );
        
        // Same contract as acceptFile: 0 is success, 5103 gives IllegalArgumentException and any
        // other value gives RuntimeException.
        int result = agent.rejectFile( this.handle, channelName, exchangeId );
        if( 0 == result ) {
            Log.d( "chord_api", logPrefix + "rejectFile - " + exchangeId );
        } else {
            Log.e( "chord_api", logPrefix + "rejectFile - " + result );
            
            if( 5103 == result )
                throw new IllegalArgumentException( "rejectFile - Failed! Invalid Id <" + exchangeId + "> channel <" + channelName + ">" );
            else if( 0 != result )
                throw new RuntimeException( "rejectFile - Failed! Id <" + exchangeId + "> channel <" + channelName + ">" );
        }
    }
    
    @Override
    public void cancelFile( String exchangeId) 
    throws IllegalStateException, IllegalArgumentException, RuntimeException {
        if( checkState() == false )
            throw new IllegalStateException( "Invalid state - " + state );
        
        if( exchangeId == null || exchangeId.isEmpty()  )
            throw new IllegalArgumentException( "Invalid exchangeId" );
        
        // Same result handling as rejectFile; it works on an exchange id in either direction, with
        // nothing here telling sender from receiver.
        int result = agent.cancelFile( this.handle, channelName, exchangeId );
        if( 0 == result ) {
            Log.d( "chord_api", logPrefix + "cancelFile - " + exchangeId );
        } else {
            Log.e( "chord_api", logPrefix + "cancelFile - " + result );
        
            if( 5103 == result )
                throw new IllegalArgumentException( "cancelFile - Failed! Invalid Id <" + exchangeId + "> channel <" + channelName + ">" );
            else if( 0 != result )
                throw new RuntimeException( "cancelFile - Failed! Id <" + exchangeId + "> channel <" + channelName + ">" );
        }
    }

    @Override
    public String sendMultiFiles( String nodeName, String payloadType, List<String> filePaths, int timeout) 
    throws FileNotFoundException, IllegalStateException, IllegalArgumentException, RuntimeException {
        // Holds the agent's task id for the whole batch; the per-file events in dispatchEvent
        // carry it as taskId together with an index.
        String tasktId  = null;
        int     error   = 0;
        int     count   = 0;
        
        if( checkState() == false )
            throw new IllegalStateException( "Invalid state - " + state );
        
        if( isKnownNode( nodeName ) == false )
            throw new IllegalArgumentException( "Invalid destination" );
        
        // Copies the list into an array sized to match it, so after the loop count equals
        // filePaths.size() and is the number written to the log.
        String[] files  = new String[filePaths.size()];
        for( String path : filePaths )
            files[count++]  = path;
        
        Log.d( "chord_api", logPrefix + "sendMultiFiles to" + nodeName + " (" + count + ")");
        try {
            // Failures are reported the same way as in shareFile: as an exception whose message is
            // a numeric code.
            tasktId = agent.multishareFiles(this.handle, nodeName, channelName, payloadType, files, timeout );
        } catch (Exception e) {
            Log.e( "chord_api", logPrefix + "sendMultiFiles - " + e );
            error   = parseErrorCode( e.getMessage() );
        }
        
        // Same code mapping as sendFile. An unlisted code, or a normal return with no task id,
        // ends in the generic RuntimeException.
        if( 5100 == error )
            throw new FileNotFoundException( "invalid file" );
        else if( 5101 == error )
            throw new IllegalArgumentException( "invalid destination" );
        else if( 5102 == error )
            throw new IllegalStateException( "There is no tmpPath" );
        else if( 5104 == error
                 || 5105 == error )
            throw new RuntimeException( "sendMultiFiles - failed!" );
        else if( tasktId == null || tasktId.isEmpty() )
            throw new RuntimeException( "sendMultiFiles - failed!" );
        
        return tasktId;
    }

    @Override
    public void acceptMultiFiles( String taskId, int reqCode, int timeout, long startPos ) 
    throws IllegalStateException, IllegalArgumentException, RuntimeException {
        // Mirrors acceptFile, but works on a multi-file task id and calls the agent's multi-file
        // entry point.
        if( checkState() == false )
            throw new IllegalStateException( "Invalid state - " + state );
        
        if( taskId == null || taskId.isEmpty()  )
            throw new IllegalArgumentException( "Invalid taskId" );
        
        // 0 means success; 5103 maps to IllegalArgumentException and anything else to
        // RuntimeException, as in the single-file methods.
        int result = agent.multiacceptFiles( this.handle, channelName, taskId, reqCode, timeout, startPos );
        if( 0 == result ) {
            Log.d( "chord_api", logPrefix + "acceptMultiFiles - " + taskId );
        } else {
            Log.e( "chord_api", logPrefix + "acceptMultiFiles - " + result );
            
            if( 5103 == result )
                throw new IllegalArgumentException( "acceptMultiFiles - Failed! Invalid Id <" + taskId + "> channel <" + channelName + ">" );
            else if( 0 != result )
                throw new RuntimeException( "acceptMultiFiles - Failed! Id <" + taskId + "> channel <" + channelName + ">" );
        }
    }
    
    @Override
    public void rejectMultiFiles( String taskId) 
    throws IllegalStateException, IllegalArgumentException, RuntimeException {
        if( checkState() == false )
            throw new IllegalStateException( "Invalid state - " + state );
        
        if( taskId == null || taskId.isEmpty()  )
            throw new IllegalArgumentException( "Invalid taskId" );
        
        // Same result handling as acceptMultiFiles.
        int result = agent.multirejectFiles( this.handle, channelName, taskId );
        if( 0 == result ) {
            Log.d( "chord_api", logPrefix + "rejectMultiFiles - " + taskId );
        } else {
            Log.e( "chord_api", logPrefix + "rejectMultiFiles - " + result );
            
            if( 5103 == result )
                throw new IllegalArgumentException( "rejectMultiFiles - Failed! Invalid Id <" + taskId + "> channel <" + channelName + ">" );
            else if( 0 != result )
                throw new RuntimeException( "rejectMultiFiles - Failed! Id <" + taskId + "> channel <" + channelName + ">" );
        }
    }
    
    @Override
    public void cancelMultiFiles( String taskId) 
    throws IllegalStateException, IllegalArgumentException, RuntimeException {
        if( checkState() == false )
            throw new IllegalStateException( "Invalid state - " + state );
        
        if( taskId == null || taskId.isEmpty()  )
            throw new IllegalArgumentException( "Invalid taskId" );
        
        // Same result handling as acceptMultiFiles; the whole task is named by its id, not by
        // single files.
        int result = agent.multicancelFiles( this.handle, channelName, taskId );
        if( 0 == result ) {
            Log.d( "chord_api", logPrefix + "cancelMultiFiles - " + taskId );
        } else {
            Log.e( "chord_api", logPrefix + "cancelMultiFiles - " + result );
            
            if( 5103 == result )
                throw new IllegalArgumentException( "cancelMultiFiles - Failed! Invalid Id <" + taskId + "> channel <" + channelName + ">" );
            else if( 0 != result )
                throw new RuntimeException( "cancelMultiFiles - Failed! Id <" + taskId + "> channel <" + channelName + ">" );
        }
    }
    
    @Override
    public String getNodeIpAddress( String nodeName ) throws IllegalArgumentException {
        // Unlike the send methods there is no checkState here; only membership is checked. After
        // setState(2), isKnownNode fails on the null list, so this throws
        // IllegalArgumentException.
        String  ipAddr  = null;
        
        if( isKnownNode( nodeName ) == false )
            throw new IllegalArgumentException( "Invalid nodeName" );
        
        ipAddr  = agent.getNodeIpAddress( this.handle, nodeName, channelName );
        // An empty string from the agent is turned into null, so callers only need a null check
        // for failure.
        if( ipAddr == null || ipAddr.isEmpty() ) {
            Log.e( "chord_api", logPrefix + "fail to getNodeIpAddress : " + nodeName );
            ipAddr  = null;
        }
        
        return ipAddr;
    }
    
    @Override
    public boolean isSecureChannel() {
        // Fixed by the constructor; no setter changes it.
        return secure;
    }

    // state 1: stopped until chord reconnects, state 2: removed
    public void setState( int state ) {
        // The value is stored first, so checkState sees the new state even if a later step fails.
        this.state = state;
        // State 1 empties the membership but keeps the list object, so setJoinedNodes and
        // dispatchEvent can fill it again when the channel reconnects.
        if( 1 == this.state )
            joinedNodes.clear();
        else if( 2 == this.state ) {
            // State 2 drops the agent and the list. After this, getJoinedNodeList returns an empty
            // list and isKnownNode rejects every node.
            agent       = null;
            joinedNodes = null;
        }
    }
    
    public int getState() {
        return state;
    }

    public void setListener( SchordChannel.StatusListener listener ) {
        // Passing null makes dispatchEvent return before doing anything, so membership updates
        // from events stop as well.
        this.listener = listener;
    }

    public void setHandle( int handle ) {
        this.handle = handle;
    }

    public void setJoinedNodes( List<String> nodeList ) {
        // Replaces the contents in place, not the list object, so callers of the list stay
        // unaffected; it does not remove duplicates from nodeList.
        joinedNodes.clear();
        for( String node : nodeList ) 
            joinedNodes.add( node );
    }

    /**
     * Each event code selects a cast of exParam to ChannelEvent, DataEvent or FileEvent and one
     * listener callback. A caller must pass the object type that matches the code, or the cast
     * throws ClassCastException. Unknown codes fall through the switch and do nothing.
     */
    public void dispatchEvent( int event, Object exParam ) {
        // Returns before any membership change, so with no listener, or a null event object,
        // joinedNodes is not updated either.
        if( listener == null 
            || exParam == null ) 
            return;
        
        DataEvent dataEvent;
        FileEvent fileEvent;
        ChannelEvent channelEvent;
        
        switch( event ) {
        case 3101:
            channelEvent    = (ChannelEvent)exParam;
            // A repeated join for a node already in the list is only logged; the listener is not
            // called a second time.
            if( joinedNodes.contains( channelEvent.node ) ) {
                Log.w( "chord_api", logPrefix + "relayEvent : Already added! " + channelEvent.node );
            } else {
                joinedNodes.add( channelEvent.node );
                Log.d( "chord_api", logPrefix + "****onNodeJoined(" + channelEvent.node + ")" );
                this.listener.onNodeJoined( channelEvent.node, this.channelName );
            }
            break;
            
        case 3102:
            channelEvent    = (ChannelEvent)exParam;
            // Remove is a no-op for an unlisted node, but onNodeLeft is still called, so the
            // listener may hear of a leave with no join before it.
            joinedNodes.remove( channelEvent.node );
            Log.d( "chord_api", logPrefix + "****onNodeLeft(" + channelEvent.node + ", " + channelEvent.reason + ")" );
            this.listener.onNodeLeft( channelEvent.node, this.channelName );
            break;
            
        case 3200:
            dataEvent   = (DataEvent)exParam;
            // Data from a node not yet in the list first adds it and calls onNodeJoined, then
            // delivers the data. A sender is therefore known to isKnownNode even if its join event
            // never arrived.
            if( joinedNodes.contains( dataEvent.node ) == false ) {
                joinedNodes.add( dataEvent.node );
                Log.d( "chord_api", logPrefix + "****onNodeJoined(" + dataEvent.node + ") *" );
                this.listener.onNodeJoined( dataEvent.node, this.channelName );
            }
            Log.d( "chord_api", logPrefix + "****onDataReceived(" + dataEvent.node + ", " + dataEvent.payloadType + ")" );
            this.listener.onDataReceived( dataEvent.node, this.channelName, dataEvent.payloadType, dataEvent.payload );
            break;
               
        case 3201:
            dataEvent   = (DataEvent)exParam;
            // Same implicit join as case 3200, done before onUdpDataReceived so the listener sees
            // the join first.
            if( joinedNodes.contains( dataEvent.node ) == false ) {
                joinedNodes.add( dataEvent.node );
                Log.d( "chord_api", logPrefix + "****onNodeJoined(" + dataEvent.node + ") *" );
                this.listener.onNodeJoined( dataEvent.node, this.channelName );
            }
            Log.d( "chord_api", logPrefix + "****onUdpDataReceived(" + dataEvent.node + ", " + dataEvent.payloadType + ")" );
            this.listener.onUdpDataReceived( dataEvent.node, this.channelName, dataEvent.payloadType, dataEvent.payload, dataEvent.sessionName );
            break;
            
        case 3202:
            dataEvent   = (DataEvent)exParam;
            // A delivery report also counts as proof of membership and may trigger onNodeJoined
            // before onUdpDataDelivered.
            if( joinedNodes.contains( dataEvent.node ) == false ) {
                joinedNodes.add( dataEvent.node );
                Log.d( "chord_api", logPrefix + "****onNodeJoined(" + dataEvent.node + ") *" );
                this.listener.onNodeJoined( dataEvent.node, this.channelName );
            }
            Log.d( "chord_api", logPrefix + "****onUdpDataDelivered(" + dataEvent.node + ")" );
            this.listener.onUdpDataDelivered(dataEvent.node, this.channelName, dataEvent.reqId);
            break;
            
        case 3300:
            fileEvent   = (FileEvent)exParam;
            // An incoming file offer also triggers the implicit join, so the later acceptFile and
            // any reply sends to this node pass isKnownNode.
            if( joinedNodes.contains( fileEvent.node ) == false ) {
                joinedNodes.add( fileEvent.node );
                Log.d( "chord_api", logPrefix + "****onNodeJoined(" + fileEvent.node + ") *" );
                this.listener.onNodeJoined( fileEvent.node, this.channelName );
            }
            Log.d( "chord_api", logPrefix + "****onFileWillReceive(" + fileEvent.node + ", " + fileEvent.exchangeId + ")" );
            this.listener.onFileWillReceive( fileEvent.node, this.channelName, fileEvent.fileName, fileEvent.hash,
                                             fileEvent.fileType, fileEvent.exchangeId, fileEvent.fileSize );
            break;
            
        case 3301:
            fileEvent   = (FileEvent)exParam;
            // Chunk, received, sent and failed events do not touch membership; they come after an
            // offer or a send that already needed the node to be known.
            this.listener.onFileChunkReceived( fileEvent.node, this.channelName, fileEvent.fileName, fileEvent.hash, 
                                               fileEvent.fileType, fileEvent.exchangeId, fileEvent.fileSize, fileEvent.offset );
            break;
            
        case 3302:
            fileEvent   = (FileEvent)exParam;
            Log.d( "chord_api", logPrefix + "****onFileReceived(" + fileEvent.node + ", " + fileEvent.exchangeId + ")" );
            // tmpFilePath is passed to the listener as given by the event; nothing here moves or
            // checks the file.
            this.listener.onFileReceived( fileEvent.node, this.channelName, fileEvent.fileName, fileEvent.hash, 
                                          fileEvent.fileType, fileEvent.exchangeId, fileEvent.fileSize, fileEvent.tmpFilePath );
            break;
            
        case 3304:
            fileEvent   = (FileEvent)exParam;
            // No log line on chunk-progress events, unlike the start and end events.
            this.listener.onFileChunkSent( fileEvent.node, this.channelName, fileEvent.fileName, fileEvent.hash, 
                                           fileEvent.fileType, fileEvent.exchangeId, fileEvent.fileSize, fileEvent.offset, fileEvent.chunkSize );
            break;
            
        case 3305:
            fileEvent   = (FileEvent)exParam;
            Log.d( "chord_api", logPrefix + "****onFileSent(" + fileEvent.node + ", " + fileEvent.exchangeId + ")" );
            this.listener.onFileSent( fileEvent.node, this.channelName, fileEvent.fileName, fileEvent.hash, fileEvent.fileType, fileEvent.exchangeId );
            break;
            
        case 3306:
            fileEvent   = (FileEvent)exParam;
            Log.d( "chord_api", logPrefix + "****onFileFailed(" + fileEvent.node + ", " + fileEvent.exchangeId + ", " + fileEvent.reason + ")" );
            this.listener.onFileFailed( fileEvent.node, this.channelName, fileEvent.fileName, fileEvent.hash, fileEvent.exchangeId,fileEvent.reason );
            break;
            
        case 3320:
            fileEvent   = (FileEvent)exParam;
            // The first file offer of a multi-file task triggers the same implicit join as case
            // 3300.
            if( joinedNodes.contains( fileEvent.node ) == false ) {
                joinedNodes.add( fileEvent.node );
                Log.d( "chord_api", logPrefix + "****onNodeJoined(" + fileEvent.node + ") *" );
                this.listener.onNodeJoined( fileEvent.node, this.channelName );
            }
            Log.d( "chord_api", logPrefix + "****onMultiFilesWillReceive(" + fileEvent.node + ", " + fileEvent.taskId + ")" );
            this.listener.onMultiFilesWillReceive( fileEvent.node, this.channelName, 
                                                   fileEvent.fileName, fileEvent.taskId, fileEvent.index,
                                                   fileEvent.fileType, fileEvent.fileSize );
            break;
            
        case 3321:
            fileEvent   = (FileEvent)exParam;
            // Chunk events for multi-file tasks carry both taskId and index, so the listener can
            // tell which file in the batch the offset belongs to.
            this.listener.onMultiFilesChunkReceived( fileEvent.node, this.channelName, 
                                                     fileEvent.fileName, fileEvent.taskId, fileEvent.index,
                                                     fileEvent.fileType, fileEvent.fileSize, fileEvent.offset );
            break;
            
        case 3322:
            fileEvent   = (FileEvent)exParam;
            Log.d( "chord_api", logPrefix + "****onMultiFilesReceived(" + fileEvent.node + ", " + fileEvent.taskId + "/" + fileEvent.index + ")" );
            this.listener.onMultiFilesReceived( fileEvent.node, this.channelName, 
                                                fileEvent.fileName, fileEvent.taskId, fileEvent.index,
                                                fileEvent.fileType, fileEvent.fileSize, fileEvent.tmpFilePath );
            break;
            
        case 3324:
            fileEvent   = (FileEvent)exParam;
            this.listener.onMultiFilesChunkSent( fileEvent.node, this.channelName, 
                                                 fileEvent.fileName, fileEvent.taskId, fileEvent.index,
                                                 fileEvent.fileType, fileEvent.fileSize, fileEvent.offset, fileEvent.chunkSize );
            break;
            
        case 3325:
            fileEvent   = (FileEvent)exParam;
            Log.d( "chord_api", logPrefix + "****onMultiFilesSent(" + fileEvent.node + ", " + fileEvent.taskId + "/" + fileEvent.index + ")" );
            this.listener.onMultiFilesSent( fileEvent.node, this.channelName, 
                                            fileEvent.fileName, fileEvent.taskId, fileEvent.index,
                                            fileEvent.fileType );
            break;
            
        case 3326:
            fileEvent   = (FileEvent)exParam;
            Log.d( "chord_api", logPrefix + "****onMultiFilesFailed(" + fileEvent.node + ", " + fileEvent.taskId + ", " + fileEvent.reason + ")" );
            // A failure names the file index, while case 3327 reports only the task id and reason
            // for the whole batch.
            this.listener.onMultiFilesFailed( fileEvent.node, this.channelName, 
                                              fileEvent.fileName, fileEvent.taskId, fileEvent.index, fileEvent.reason );
            break;
            
        case 3327:
            fileEvent   = (FileEvent)exParam;
            Log.d( "chord_api", logPrefix + "****onMultiFilesFinished(" + fileEvent.node + ", " + fileEvent.taskId + ")" );
            // This is the last case, so it needs no break.
            this.listener.onMultiFilesFinished( fileEvent.node, this.channelName, fileEvent.taskId, fileEvent.reason );
        }
    }
    
    private boolean checkState() {
        // Worked cases: state 0 returns true; 1 logs a warning and returns false; 2 logs an error
        // and returns false; any other value such as 3 returns true.
        boolean result  = false;
        
        if( 1 == state )
            Log.w( "chord_api", logPrefix + "is stopped. It cann't be operated util chord is re-connected" );
        else if( 2 == state  )
            Log.e( "chord_api", logPrefix + "is invalid. Please remove it!" );
        else
            result  = true;
            
        return result;
    }
    
    private boolean isKnownNode( String node ) {
        // Rejects a null or empty name, a null list (after state 2), an empty list, or a name not
        // in the list. Each rejection is logged, with the name, before false is returned.
        boolean result  = false;
        
        if( node == null 
            || node.isEmpty() 
            || joinedNodes == null
            || joinedNodes.isEmpty()
            || joinedNodes.contains( node ) == false )
            Log.e( "chord_api", logPrefix + "Invalid node name > " + node );
        else 
            result = true;
        
        return result;
    }
    
    /**
     * Turns the agent's exception message into the error code used by sendFile and sendMultiFiles.
     * A null or non-numeric message makes Integer.parseInt throw NumberFormatException, which
     * escapes the caller's catch block.
     */
    private int parseErrorCode( String msg )
    {
        return Integer.parseInt(msg);
    }
}
