/*
 * Samples the byte and error counters of each network interface from a shell command, and reports
 * how much each interface received, sent and errored since the previous sample.
 * getNetworkTrafficInfo runs ifconfig -a and passes its output to getIfConfig, or, once ifconfig
 * has failed or written to its error stream, runs ip -s link and passes that to getIpValues. Both
 * parsers build per-interface maps of byte and error counts, turn them into deltas through
 * getDiffMeasure and format one entry per interface. The four static prev_ maps hold the counters
 * of the last successful parse and are shared by all instances, so the first call for an interface
 * gives the marker -5 instead of a delta. getValue turns the text after a keyword into a number,
 * and also returns -5 when nothing can be read.
 */
import com.eg.EgLangInfo;
import com.egurkha.util.EgUtilities;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class NetworkTraffic
{
    /**
     * getIfConfig reads this output line by line and accepts both the older "Link encap"/"bytes:"
     * layout and the newer "flags=" layout.
     */
    private static final String command = "ifconfig -a";     // +++ read ifconfig -a output
    /**
     * In this command's output each counter row sits on the line after an "RX:" or "TX:" heading,
     * which is where getIpValues reads bytes and errors.
     */
    private static final String command2 = "ip -s link";

    /**
     * Counters from the previous parse, keyed by interface name. Each parser replaces all four
     * maps with its current ones at the end, or with empty maps when the command gave nothing, so
     * the next deltas come out as -5.
     */
    private static Hashtable prev_inBytes = new Hashtable(); 
    private static Hashtable prev_outBytes = new Hashtable();
    private static Hashtable prev_inErrors = new Hashtable();
    private static Hashtable prev_outErrors = new Hashtable(); 
    /**
     * Turns a byte count into megabits: 131072 bytes * 8 / 1048576 = 1.0. The deltas are not
     * divided by any time span, so the result is the megabits moved since the previous call.
     */
    private static final double BToMb = 8.0/( 1024 * 1024 * 1.0 );
    /**
     * This class only ever sets this to false. Once ifconfig throws, gives too little output or
     * writes to stderr, this instance uses ip -s link for every later call.
     */
    private boolean isIfconfigExists = true;    // +++ first check it 
    /**
     * Created on the first call of getNetworkTrafficInfo and reused afterwards.
     */
    private EgUtilities egutil = null;
    
    /**
     * Returns a two-element list. Element 0 holds the interface strings in the form
     * name=in#out#errIn#errOut. Element 1 is an error list that nothing in this class fills. Any
     * exception from running the commands is printed and leaves element 0 as an empty list.
     */
    public ArrayList getNetworkTrafficInfo( )
    {
        ArrayList output = new ArrayList();
        ArrayList interfaceInfo = new ArrayList();
        ArrayList errorInfo = new ArrayList();
        
        // Both slots are added up front so that output.set(0, ...) below always has an index to
        // replace, even if an exec call throws.
        output.add( interfaceInfo );
        output.add( errorInfo );

        try
        {
            if( egutil == null )
                egutil = EgUtilities.createInstance();
                
            ArrayList inOut_lines = null;
            
            if( isIfconfigExists )
            {
                try
                {
                    // The result is treated as a list of two lists: element 0 holds the command's
                    // output lines and element 1 its error lines, as getIfConfig unpacks them.
                    inOut_lines = egutil.getExecOutputLines ( command );
                    if( ( inOut_lines == null ) || ( inOut_lines.size() < 2 ) )
                        isIfconfigExists = false;
                }
                catch ( Exception ex )
                {
                    // An exception here is not fatal: the flag drops and the ip -s link branch
                    // below runs in this same call.
                    isIfconfigExists = false;
                }
            }
            
            // If the ip -s link exec throws, the outer catch prints it and element 0 stays the
            // empty list added above.
            if( isIfconfigExists )   // +++ use ifconfig -a output for network data
                output.set( 0, getIfConfig( inOut_lines ) );
            else    // +++ use ip -s link  output for network data
                output.set( 0, getIpValues( egutil.getExecOutputLines ( command2 ) ) );
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }
        
        return output;
    }
    
    /**
     * Parses ifconfig output in one pass, recording the byte and error counters of each
     * non-loopback interface. A second pass over the interface names then computes deltas against
     * the prev_ maps.
     */
    private ArrayList getIfConfig( ArrayList linesList )
    {
        ArrayList interfaceInfo = new ArrayList();
        
        try
        {
            // Input without both the output list and the error list clears the stored counters, so
            // the next parse starts with no earlier samples.
            if( ( linesList == null ) || ( linesList.size() < 2 ) )
            {
                // +++ clear the old values
                prev_inBytes = new Hashtable(); 
                prev_outBytes = new Hashtable();
                prev_inErrors = new Hashtable();
                prev_outErrors = new Hashtable(); 
                
                return interfaceInfo;
            }
            
            ArrayList lines = (ArrayList) linesList.get(0); //ifconfig -a
            ArrayList errLines = (ArrayList) linesList.get(1);
            // Any text on the error stream switches this instance to ip -s link for good and
            // answers this call from it, leaving the prev_ maps to getIpValues.
            if( ( errLines != null ) && ( errLines.size() > 0 ) )
            {
                isIfconfigExists = false;
                interfaceInfo = getIpValues( egutil.getExecOutputLines ( command2 ) );
                
                return interfaceInfo;
            }
            
            if( ( lines == null ) || ( lines.size() == 0 ) )
            {
                // +++ clear the old values
                isIfconfigExists = false;
                prev_inBytes = new Hashtable(); 
                prev_outBytes = new Hashtable();
                prev_inErrors = new Hashtable();
                prev_outErrors = new Hashtable(); 
                
                return interfaceInfo;
            }
            
            Hashtable inErrInfoCurrent = new Hashtable();  // +++ errors rx
            Hashtable outErrInfoCurrent = new Hashtable(); // +++ errors tx
            Hashtable inBytesInfoCurrent = new Hashtable(); // +++ bytes rx
            Hashtable outBytesInfoCurrent = new Hashtable(); // +++ bytes tx
            
            // Holds interface names in the order their headers appear. The contains() check keeps
            // a name listed once even if its header repeats; its later counter lines just
            // overwrite the map entries.
            ArrayList interfaceList = new ArrayList();
            String interfaceName = "";
            // True only while the lines belong to a non-loopback interface; counter lines seen
            // while it is false, such as those of lo, are ignored.
            boolean isCheck = false;
            int len = lines.size();
            
            for ( int i=0 ; i < len ; i++ )
            {
                String line = (String) lines.get(i);
                if ( ( line == null ) || ( line.trim().length() == 0 ) )
                    continue;
                    
                line = line.trim();

                if ( ( line.indexOf( "Link encap" ) >= 0 ) || 
                        ( line.indexOf( "flags=" ) >= 0 ) ) // +++ interface name
                {
                    // A new interface header clears the previous interface's state before the
                    // loopback test.
                    isCheck = false;        // +++ reset the errors flag
                    // Catches the loopback in both layouts: "Local Loopback" in the old header,
                    // LOOPBACK in the new flags, or a line starting with the name lo.
                    if( ( line.indexOf( "Local Loopback" ) >= 0 ) || 
                            ( line.indexOf( "LOOPBACK" ) > 0 ) || 
                            line.startsWith( "lo:" ) || line.startsWith( "lo " ) )
                    {
                        isCheck = false;
                        continue;
                    }
                                        
                    isCheck = true;
                    StringTokenizer st = new StringTokenizer ( line );
                    int count = st.countTokens();
                    
                    if ( count < 1 )
                        isCheck = false;
                    // The first token is the name: "eth0: flags=4163<UP,...>" gives "eth0:", cut
                    // to "eth0", while "eth0 Link encap:Ethernet" gives "eth0" directly.
                    String s = st.nextToken();
                        
                    if ( s != null && s.endsWith(":") )
                        s = s.substring( 0, s.length() - 1 );
                    interfaceName = s.trim();
                        
                    if ( !interfaceList.contains ( interfaceName ) )
                        interfaceList.add( interfaceName );
                }
                else if ( ( line.indexOf( "RX" ) >= 0 ) && ( line.indexOf( "errors" ) > 0 ) && isCheck ) // +++ erros, rx
                {
                    // In the old layout "RX packets:10 errors:2 dropped:0" leaves ":2 dropped:0",
                    // and getValue drops the colon to read 2. In the new layout "RX errors 2
                    // dropped 0" leaves " 2 dropped 0", which also reads 2.
                    double dVal = getValue ( line.substring( line.indexOf( "errors" ) + "errors".length() ) );
                    inErrInfoCurrent.put ( interfaceName, new Double ( dVal ) );                 
                }
                else if ( ( line.indexOf( "TX" ) >= 0 ) && ( line.indexOf( "errors" ) > 0 ) && isCheck ) // +++ errors, tx
                {
                    double dVal = getValue ( line.substring( line.indexOf( "errors" ) + "errors".length() ) );
                    outErrInfoCurrent.put ( interfaceName, new Double ( dVal ) );
                }
                else if ( ( line.indexOf( "RX" ) >= 0 ) && ( line.indexOf( "TX" ) >= 0 ) && ( line.indexOf( "bytes" ) >= 0 ) && isCheck ) // +++ bytes, rx/tx
                {
                    double dVal_rx = 0;
                    double dVal_tx = 0;
                    String sRx = "";
                    String sTx = "";
                    
                    int rx_index = line.indexOf( "RX" );
                    int tx_index = line.indexOf( "TX" );
                    int bytes_index = line.indexOf( "bytes" );
                    int bytes_last_index = line.lastIndexOf( "bytes" );
                    
                    // Old layout, where both counters share a line: in "RX bytes:1234 (1.2 KB)  TX
                    // bytes:5678 (5.6 KB)" RX comes first, so sRx is ":1234 (1.2 KB)  " up to TX
                    // and sTx is ":5678 (5.6 KB)" after the last "bytes", giving 1234 and 5678.
                    if( rx_index < tx_index )
                    {
                        sRx = line.substring( ( bytes_index+"bytes".length() ), tx_index );
                        sTx = line.substring( ( bytes_last_index+"bytes".length() ) );
                    }
                    else
                    {
                        sTx = line.substring( ( bytes_index+"bytes".length() ), rx_index );
                        sRx = line.substring( ( bytes_last_index+"bytes".length() ) );
                    }
                    dVal_rx = getValue( sRx );
                    dVal_tx = getValue( sTx );
                    
                    outBytesInfoCurrent.put ( interfaceName, new Double ( dVal_tx ) ) ;
                    inBytesInfoCurrent.put (  interfaceName, new Double( dVal_rx ) ) ;
                }
                else if ( ( line.indexOf( "RX" ) >= 0 ) && ( line.indexOf( "TX" ) < 0 ) && ( line.indexOf( "bytes" ) >= 0 ) && isCheck ) // +++ rx bytes
                {
                    // New layout: "RX packets 12 bytes 4567 (4.5 KB)" leaves " 4567 (4.5 KB)", and
                    // only its first token, 4567, is read.
                    double dVal = getValue( line.substring( line.indexOf( "bytes" ) + "bytes".length() ) );
                    inBytesInfoCurrent.put ( interfaceName, new Double ( dVal ) );
                }
                else if ( ( line.indexOf( "TX" ) >= 0 ) && ( line.indexOf( "RX" ) < 0 ) && ( line.indexOf( "bytes" ) >= 0 ) && isCheck ) // +++ tx bytes
                {
                    double dVal = getValue( line.substring( line.indexOf( "bytes" ) + "bytes".length() ) );
                    outBytesInfoCurrent.put ( interfaceName, new Double ( dVal ) );
                }
            }
        
            // +++ get the interface data --------------------- 
            
            len = interfaceList.size();
            
            for ( int i=0 ; i < len ; i++ )
            {
            
                // The -5.0 stays as the error field when an interface has no error line or its
                // count could not be read.
                double dError_out = -5.0;
                double dError_in = -5.0;
                double dVal = 0;
                double dIn = 0;
                double dOut = 0;
                double dVal_tx = 0;
                double dVal_rx = 0;
            
                String line = (String) interfaceList.get(i);
                if ( ( line == null ) || ( line.trim().length() == 0 ) )
                    continue;

                line = line.trim();
            
                Double rxValue = (Double) inBytesInfoCurrent.get( line );   // +++ rx in, bytes
                Double txValue = (Double) outBytesInfoCurrent.get( line );  // +++ tx out, bytes
                
                if ( rxValue != null )
                    dVal_rx =  rxValue.doubleValue();
                if ( txValue != null )
                    dVal_tx = txValue.doubleValue();
                
                // Interfaces whose byte counts are missing, zero or unreadable (-5) in both
                // directions are left out of the result, though their counters are still stored in
                // the prev_ maps below.
                if ( ( dVal_rx <= 0 ) && ( dVal_tx <= 0 ) )
                    continue;
                
                // getDiffMeasure gives -5 when there is no earlier sample or the counter went
                // down. Only a positive delta is scaled, so 0 and -5 pass through unchanged.
                // Example: 1048576 then 1179648 bytes gives 131072, which becomes 1.0.
                dIn = getDiffMeasure( dVal_rx, ( (Double) prev_inBytes.get( line ) ) );
                if( dIn > 0 )
                    dIn = dIn * BToMb;
                
                dOut = getDiffMeasure( dVal_tx, ( (Double) prev_outBytes.get( line ) ) );
                if( dOut > 0 )
                    dOut = dOut * BToMb;
                    
                // RX errors become the third field and are compared against prev_inErrors, where
                // the end of this method stores them back.
                rxValue = (Double) inErrInfoCurrent.get( line );
                if ( rxValue != null )
                {
                    dVal =  ( rxValue ).doubleValue();
                    
                    // A -5 from getValue means the count was unreadable, so the field keeps its -5
                    // instead of a difference of markers.
                    if ( dVal >= 0 )
                        dError_in = getDiffMeasure( dVal, ( (Double) prev_inErrors.get( line ) ) );
                }
            
                txValue = (Double) outErrInfoCurrent.get( line );
                if ( txValue != null )
                {
                    dVal = ( txValue ).doubleValue();
                    
                    if ( dVal >= 0 )
                        dError_out = getDiffMeasure( dVal, ( (Double) prev_outErrors.get( line ) ) );
                }
            
                // Example entry: "eth0=1.0#0.5#0.0#-5.0", holding received and sent megabits, then
                // the receive and transmit error deltas.
                interfaceInfo.add( line + "=" + dIn + "#" + dOut + "#" + dError_in + "#" + dError_out );
            }
            
            // Reached only when both loops finish. An exception jumps to the empty catch, which
            // returns the entries built so far and keeps the old prev_ maps.
            prev_inErrors = inErrInfoCurrent;
            prev_outErrors = outErrInfoCurrent;
            prev_outBytes = outBytesInfoCurrent;
            prev_inBytes = inBytesInfoCurrent;
        }
        catch ( Exception ex )
        {
        }
        
        return interfaceInfo;
    }
    
    /**
     * Parses ip -s link output in the same two passes as getIfConfig, but reads bytes and errors
     * from the counter row under each RX:/TX: heading, so both values for one direction come from
     * the same line.
     */
    private ArrayList getIpValues( ArrayList lines )
    {
        ArrayList interfaceInfo = new ArrayList();
        
        try
        {
            // Two elements are expected, as from getExecOutputLines, but only element 0 is read
            // here; the error list is not examined.
            if( ( lines == null ) || ( lines.size() < 2 ) )
            {
                prev_inBytes = new Hashtable(); 
                prev_outBytes = new Hashtable();
                prev_inErrors = new Hashtable();
                prev_outErrors = new Hashtable(); 
                
                return interfaceInfo;
            }
            
            ArrayList lines_ip = (ArrayList) lines.get(0);  //ip -s link
            if( ( lines_ip == null ) || ( lines_ip.size() == 0 ) )
            {
                prev_inBytes = new Hashtable(); 
                prev_outBytes = new Hashtable();
                prev_inErrors = new Hashtable();
                prev_outErrors = new Hashtable(); 
                
                return interfaceInfo;
            }
            
            Hashtable inErrInfoCurrent = new Hashtable();  // +++ errors in
            Hashtable outErrInfoCurrent = new Hashtable(); // +++ errors out
            Hashtable inBytesInfoCurrent = new Hashtable();
            Hashtable outBytesInfoCurrent = new Hashtable();
            
            ArrayList interfaceList = new ArrayList();
            String interfaceName = "";
            boolean isCheck = false;
            int len = lines_ip.size();
            
            for ( int i=0 ; i < len ; i++ )
            {
                String line = (String) lines_ip.get(i);
                if ( ( line == null ) || ( line.trim().length() == 0 ) )
                    continue;
                    
                line = line.trim();

                // The loopback's header, and the header of an interface that is not up, reset
                // isCheck and are skipped, so their counters are not taken for the interface before.
                if ( ( line.indexOf( "LOOPBACK" ) >= 0 ) || ( line.indexOf( ": lo:" ) >= 0 ) ||
                        ( ( line.indexOf( " mtu " ) >= 0 ) && ( line.indexOf( "LOWER_UP" ) < 0 ) ) )
                {
                    isCheck = false;        // +++ reset the errors flag
                    continue;
                }
                
                // Up headers look like "2: eth0: <BROADCAST,MULTICAST,UP,LOWER_UP> mtu 1500 ...".
                // The name is the text between the first and the last colon, here "eth0", so a
                // header holding another colon would give a longer name.
                if ( ( line.indexOf( "UP" ) >= 0 ) && ( line.indexOf( "LOWER_UP" ) >= 0 ) ) // +++ interface name
                {
                    isCheck = true;
                    int index = line.indexOf( ":" );        // +++ left
                    int index_2 = line.lastIndexOf( ":" );  // +++ right
                
                    interfaceName = line.substring( ( index + 1 ), index_2 ).trim();
                    if ( !interfaceList.contains ( interfaceName ) )
                        interfaceList.add( interfaceName );
                }
                else if ( ( line.indexOf( "RX" ) >= 0 ) && ( line.indexOf( "errors" ) > 0 ) && isCheck ) // +++ erros, rx
                {
                    // The counter row follows the heading: for "1234 56 2 0 0 0" under "RX: bytes
                    // packets errors ...", the first token gives 1234 bytes, the second (packets)
                    // is skipped and the third gives 2 errors. A heading on the last line makes
                    // get(i+1) throw, and the catch below prints it and returns without updating
                    // the prev_ maps.
                    String countersLine = (String) lines_ip.get( i+1 );
                    
                    countersLine = countersLine.trim();
                    StringTokenizer st = new StringTokenizer( countersLine );
                    String bytesToken = st.nextToken().trim();
                    st.nextToken();
                    
                    double dVal = getValue ( st.nextToken().trim() );
                    double bytesDouble = getValue( bytesToken );
                    
                    inErrInfoCurrent.put ( interfaceName, new Double ( dVal ) );
                    inBytesInfoCurrent.put ( interfaceName, new Double ( bytesDouble ) );
                }
                else if ( ( line.indexOf( "TX" ) >= 0 ) && ( line.indexOf( "errors" ) > 0 ) && isCheck ) // +++ errors, tx
                {
                    // Uses the same column order as the RX row: bytes, packets, errors.
                    String countersLine = (String) lines_ip.get( i+1 );
                    
                    countersLine = countersLine.trim();
                    StringTokenizer st = new StringTokenizer( countersLine );
                    String bytesToken = st.nextToken().trim();
                    st.nextToken();
                    
                    double dVal = getValue ( st.nextToken().trim() );
                    double bytesDouble = getValue( bytesToken );
                    
                    outErrInfoCurrent.put ( interfaceName, new Double ( dVal ) );
                    outBytesInfoCurrent.put ( interfaceName, new Double ( bytesDouble ) );
                }
            }
        
            // +++ get the interface data --------------------- 
            
            len = interfaceList.size();
            
            for ( int i=0 ; i < len ; i++ )
            {
            
                double dError_out = -5.0;
                double dError_in = -5.0;
                double dVal = 0;
                double dIn = 0;
                double dOut = 0;
                double dVal_tx = 0;
                double dVal_rx = 0;
            
                String line = (String) interfaceList.get(i);
                if ( ( line == null ) || ( line.trim().length() == 0 ) )
                    continue;

                line = line.trim();
            
                Double rxValue = (Double) inBytesInfoCurrent.get( line );   // +++ rx in, bytes
                Double txValue = (Double) outBytesInfoCurrent.get( line );  // +++ tx out, bytes
                
                if ( rxValue != null )
                    dVal_rx =  rxValue.doubleValue();
                if ( txValue != null )
                    dVal_tx = txValue.doubleValue();
                
                // As in getIfConfig, an interface with no positive byte count in either direction
                // is dropped from the result but still stored as a previous sample.
                if ( ( dVal_rx <= 0 ) && ( dVal_tx <= 0 ) )
                    continue;
                
                dIn = getDiffMeasure( dVal_rx, ( (Double) prev_inBytes.get( line ) ) );
                if( dIn > 0 )
                    dIn = dIn * BToMb;
                
                dOut = getDiffMeasure( dVal_tx, ( (Double) prev_outBytes.get( line ) ) );
                if( dOut > 0 )
                    dOut = dOut * BToMb;
                    
                rxValue = (Double) inErrInfoCurrent.get( line );
                if ( rxValue != null )
                {
                    dVal =  ( rxValue ).doubleValue();
                    
                    if ( dVal >= 0 )
                        dError_in = getDiffMeasure( dVal, ( (Double) prev_inErrors.get( line ) ) );
                }
            
                txValue = (Double) outErrInfoCurrent.get( line );
                if ( txValue != null )
                {
                    dVal = ( txValue ).doubleValue();
                    
                    if ( dVal >= 0 )
                        dError_out = getDiffMeasure( dVal, ( (Double) prev_outErrors.get( line ) ) );
                }
            
                interfaceInfo.add( line + "=" + dIn + "#" + dOut + "#" + dError_in + "#" + dError_out );
            }
            
            // As in getIfConfig, RX errors are stored in prev_inErrors.
            prev_inErrors = inErrInfoCurrent;
            prev_outErrors = outErrInfoCurrent;
            prev_outBytes = outBytesInfoCurrent;
            prev_inBytes = inBytesInfoCurrent;
        }
        catch( Exception ex )
        {
            ex.printStackTrace();
        }
        
        return interfaceInfo;
    }
    
    /**
     * Splits tokenString at each occurrence of the whole delimeter string and trims each piece.
     * Empty pieces are kept and the text after the last delimiter is always added, so "a, b,,c"
     * with "," gives [a, b, , c]. Null or empty input gives an empty list.
     */
    private static ArrayList myTokenizer ( String tokenString, String delimeter )
    {
        if ( tokenString == null || tokenString.length() == 0 )
            return new ArrayList();
        
        ArrayList tokenList = new ArrayList();
        
        String token = null;
        int currentPos = 0;
        int pos;
        
        while ( true )
        {
            pos = tokenString.indexOf ( delimeter, currentPos );
            
            if ( pos < 0 )
                break;
            
            token  = tokenString.substring ( currentPos, pos ).trim();
            tokenList.add( token );
            currentPos = pos + delimeter.length();            
        }
        
        token = tokenString.substring ( currentPos ).trim();
        tokenList.add( token );
        
        return tokenList;
    }
    
    /**
     * Takes the first whitespace token of str and, if it has a colon, only the text after the
     * first colon, then passes it to EgLangInfo.getDoubleValue. For example, "bytes:1234 (1.2 KB)"
     * passes "1234", ":0 dropped:0" passes "0" and "56" passes "56". Returns -5 for null or blank
     * input, for a token ending in a colon, or when parsing throws, in which case the exception is
     * printed.
     */
    private double getValue ( String str )
    {
        double value = -5;
        try
        {
            if( ( str == null ) || ( str.trim().length() == 0 ) )
                return value;
            
            str = str.trim();
            StringTokenizer st =  new StringTokenizer ( str );
            String s = st.nextToken();
        
            int j = s.indexOf( ":" );
            if ( j >= 0 )
            {
                s = s.substring( j+1 );
                if( ( s == null ) || ( s.trim().length() == 0 ) )
                    return value;
                
                value = EgLangInfo.getDoubleValue( s.trim() );
            }
            else
                value = EgLangInfo.getDoubleValue ( s.trim() );
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }
        
        return value;
    }
    
    /**
     * Returns val minus old_val when an earlier sample exists and the counter has not gone down,
     * and -5 otherwise. Example: 1500 after 1000 gives 500, 100 after 1000 gives -5, and a null
     * old_val gives -5. This is the same -5 that getValue uses, so callers cannot tell the causes
     * apart.
     */
    private double getDiffMeasure ( double val, Double old_val )
    {
        double diff = -5;
        
        try
        {
            if ( old_val != null )
            {
                diff = val - ( old_val ).doubleValue();
                diff = ( diff < 0 ) ? -5 : diff;
            }
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }
        return diff;
    }
    
}
