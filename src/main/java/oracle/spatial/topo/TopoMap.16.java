package oracle.spatial.topo;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.RTree;
import oracle.sql.STRUCT;

/**
 * Manages a collection of entities in the client cache that may be related topologically.
 * <br>All coordinates within a TopoMap are in the SRS of that topology.
 * A TopoMap may be used in two modes: topology discovery
 * (read only) and topology editing
 * (updatable).
 * It supplies methods for retrieval of topology objects by ID, for retrieval of the nearest
 * edge or node to a point, and for traversal starting with a given topology object.
 * Edges and faces are spatially indexed in RTrees.
 *
 * <p> Editing features include the ability to add edges, loops and nodes to the TopoMap,
 * to remove edges and nodes, to move them and to change edge coordinates.
 * <br>Point, line and polygon features may be added, yielding the nodes, edges and faces
 * that compose them.
 */

public class TopoMap {
    
    String topologyName;
    private int topoTxID = 0;
    protected Connection conn;
    private Statement stmt = null;
    /**
     * Slots that were never prepared stay null; the close methods below skip them.
     */
    private PreparedStatement pstmt[] = new  PreparedStatement[34];
    private PreparedStatement pstmt_newEdgeID = null;
    private PreparedStatement pstmt_newNodeID = null;
    private PreparedStatement pstmt_newFaceID = null;
    private int srid;
    private boolean isEditable = false;
    private RTree edgeRTree;
    private RTree faceRTree;
    
    private boolean oldAutoCommit = false;  // original autocommit state of the connection

    
    /**
     * Test driver
     */
     
    public static void main(String[] args) {
    	
        // password for TopoMap main only
        String accessPassword = "oratopo";
        // Kept outside the menu loops so the plot option reuses one window, repainting it after it
        // is first created.
        TopoFrame topoFrame = null;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
            System.out.println("Input password for use of TopoMap.main");

            String password = reader.readLine();
            StringTokenizer st = new StringTokenizer(password);
            String enteredPassword = st.nextToken();
			if(!(enteredPassword.equals(accessPassword))) {
                System.out.println("Sorry; wrong password");
                System.exit(0);
            }
            System.out.println("Input hostName, SID, Port"); 
            String dbString = reader.readLine();
            st = new StringTokenizer(dbString);
            String hostName = st.nextToken();
            String SID = st.nextToken();
            int port = Integer.parseInt(st.nextToken());

            System.out.println("Input thick (k) or thin (n) JDBC client to be used");
            String thick = reader.readLine();
            st = new StringTokenizer(thick);
            thick = st.nextToken();
            
            System.out.println("Input username, password, topologyName");
   
            String usrString = reader.readLine();
            st = new StringTokenizer(usrString);
            String username = st.nextToken();
            String userpassword = st.nextToken();
            String topologyName = st.nextToken();
            
            if(thick.equals("k")) {
                thick = "oci";
            } else {
                thick = "thin";
            }
            
            // "k" selects the OCI driver; any other answer selects the thin driver. The URL takes
            // the form jdbc:oracle:<driver>:@host:port:SID.
            Connection aCon = getConnection("jdbc:oracle:" + thick + ":@" + 
                  hostName + ":" + port + ":" + SID, username, userpassword);
            
            TopoMap aTopoMap = new TopoMap(aCon, topologyName, 80000, 40000, 40000);
            
            System.out.println("Input script rel./abs. path or c for console");
            String scriptString = reader.readLine();
            st = new StringTokenizer(scriptString);
            String scriptToken = st.nextToken();
            // Any token other than "c" is read as a script path, and from then on every menu
            // answer is read from that file instead of the console.
            if(!scriptToken.equals("c")) {
          	    reader = new BufferedReader(new InputStreamReader(new FileInputStream(scriptToken)));
            }
            // This outer loop restarts the top-level menu after any exception caught below.
            // aTopoMap and its cache are kept across restarts.
            while(true) {
                try {
                	main_switch_loop:
                	while (true) {
                        System.out.print("Input control code [0-Exit; 1-Discovery; 2-Plot; 3-DB access; 4-Edit] ");
                        // Input that is not a number throws here; the exception is printed and the
                        // menu starts again.
                        int menuItem = Integer.parseInt(reader.readLine());
                        switch (menuItem) {
                	    case 0 :
                	        if(topoFrame != null) {
                	            topoFrame.dispose();
                	        }
                		// Exit leaves the menu loop and reaches System.exit(0) below. The plot
                		// window is disposed first.
                		break main_switch_loop;
                	    case 1 :
                	    discovery:
                	        while (true) {
                        	    System.out.print
                                ("[0-Back; 1-Cache bounds; 2-Entity count; 3-Validate; 4-Nearest edge; 5-Nearest node; 6-Examine] ");
                                int discoveryMenuItem = Integer.parseInt(reader.readLine());
                        	    switch (discoveryMenuItem) {
                        	    // Leaves the discovery loop and goes back to the top-level menu.
                        	    case 0: continue main_switch_loop;
                        	    case 1: 
                        	        Point2DD[] cacheMBR = aTopoMap.getCacheBounds();
                        	        System.out.println("Min x,y " + cacheMBR[0] + "  Max x,y " + cacheMBR[1]);
                                    break;
                                case 2:
                                    System.out.println("Number of edges " + aTopoMap.getCacheEdgeCount() +
                                    	               " Number of nodes " + aTopoMap.getCacheNodeCount() +
                                    	               " Number of faces " + aTopoMap.getCacheFaceCount());
                                    break;    
                                case 3:
                                    try {
	                            	    System.out.print("Level 0 or 1 : ");
	                            	    int topoValidLevelInt = Integer.parseInt(reader.readLine());
                	                    aTopoMap.validateCache(topoValidLevelInt);
                                        System.out.println("No topological errors encountered");
                	                } catch ( TopoValidationException e) {
                	                	System.out.println(e);
                	                }
                                    break;
                                case 4: 
                                    System.out.println("Input a pair of x,y coordinates");      
                                    String xyValues2 = reader.readLine();
                                    st = new StringTokenizer(xyValues2);
                                    double x = Double.parseDouble(st.nextToken());
                                    double y = Double.parseDouble(st.nextToken());
                                    int nearestEdgeID = aTopoMap.getNearestEdge(new Point2DD(x, y));
                                    Edge nearestEdge = aTopoMap.getEdge(nearestEdgeID);
                                    System.out.println("Edge ID: " + nearestEdge.id + " Coords: ");
                                    for(int i = 0; i < nearestEdge.coords.length; i++) {
                                    	System.out.println(nearestEdge.coords[i].x + " " + nearestEdge.coords[i].y); 
                                    }
                                    break;
                                case 5:
                                    System.out.println("Input a pair of x,y coordinates");      
                                    xyValues2 = reader.readLine();
                                    st = new StringTokenizer(xyValues2);
                                    x = Double.parseDouble(st.nextToken());
                                    y = Double.parseDouble(st.nextToken());
                                    int nearestNodeID = aTopoMap.getNearestNode(new Point2DD(x, y));
                                    Node nearestNode = aTopoMap.getNode(nearestNodeID);
                                    System.out.println("Node ID: " + nearestNode.id + " Node coord: " + nearestNode.coord.x +
                                                                 " " + nearestNode.coord.y); 
                                    break;
                                case 6:
                                        while(true) {
                                            System.out.print("Input topo entity type (n, e, or f) and ID : ");    
                                            String selectorCode = reader.readLine();
                                            st = new StringTokenizer(selectorCode);
                                            char objectClass = st.nextToken().charAt(0);
                                            // A line with only a type letter and no ID returns to
                                            // the discovery menu.
                                            if(!st.hasMoreTokens()) continue discovery;
                                            int targetID = Integer.parseInt(st.nextToken());
                                            switch (objectClass) {
                                                case 'n':
                                                case 'N':
                                                    Node aTopoNode = aTopoMap.getNode(targetID);
                                    	            System.out.println(aTopoNode);
                                    	            System.out.print("Node star(CW): ");
                                    	            int[] star = aTopoMap.getNodeStar(targetID);
                                    	            for(int i = 0; i < star.length; i++) {
                                    	            	System.out.print(star[i] + " ");
                                    	            	} 
                                    	            System.out.println();
                                    	            break;
                                                case 'e':
                                                case 'E':
                                    	            Edge aTopoEdge = aTopoMap.getEdge(targetID);
                                    	            System.out.println("originNode: " + aTopoEdge.originNode + " endNode " +
                                    	            		           aTopoEdge.endNode + " boundedFaceL: " +
                                    	            		           aTopoEdge.boundedFaceL + " boundedFaceR: " +
                                    	            		           aTopoEdge.boundedFaceR);
                                    	            System.out.println("nextEdgeL: " + aTopoEdge.nextEdgeL + " prevEdgeL: " +
                                    	            		           aTopoEdge.prevEdgeL + " nextEdgeR: " +
                                    	            		           aTopoEdge.nextEdgeR + " prevEdgeR: " +
                                    	            		           aTopoEdge.prevEdgeR);
                                    	            System.out.println("coords:");
                                    	            for(int i = 0; i < aTopoEdge.coords.length; i++) {
                                    	                System.out.println(aTopoEdge.coords[i].x + " " + aTopoEdge.coords[i].y);
                                    	                
                                    	            } 
                                    	            break;    
                                                case 'f':
                                                case 'F':
                                                    Face aTopoFace = aTopoMap.getFace(targetID);
                                    	            System.out.println("boundaryEdge: " + aTopoFace.boundaryEdge);
                                    	            if(aTopoFace.islandEdges != null) {
                                    	                System.out.print("islandEdges: ");
	                                    	            for(int i = 0; i < aTopoFace.islandEdges.length; i++) {
	                                    	            	System.out.print(aTopoFace.islandEdges[i] + " ");
	                                    	            	} 
	                                    	            System.out.println();
                                    	            }    
                                    	            if(aTopoFace.islandNodes != null) {
                                    	            	System.out.print("islandNodes: ");
	                                    	            for(int i = 0; i < aTopoFace.islandNodes.length; i++) {
	                                    	            	System.out.print(aTopoFace.islandNodes[i] + " ");
	                                    	            	} 
	                                    	            System.out.println();
                                    	            }    
                                    	            // The MBR line is skipped for face -1.
                                    	            if(targetID != -1) {
                                    	                System.out.println("MBR:  Min x,y " + aTopoFace.mbr[0] + " Max x,y " + aTopoFace.mbr[1]);
                                    	            }
                                    	            break;
                                    	        default:
                                    	            continue discovery;
                                            }
                                        }
                        	    }
                	        }
                	    case 2 :
                	        System.out.print("[1-Topo Plot; 2-Edge RTree; 3-Face RTree]");
                	        menuItem = Integer.parseInt(reader.readLine());
                	        switch (menuItem) {
                	        case 1:
                	            if(topoFrame == null) {
                	                topoFrame = new TopoFrame(aTopoMap);
                	            } else {
                	                topoFrame.repaint();
                	            }
    	                        break;
                	        case 2:
                	            // The RTrees are plotted straight from the fields; they show the
                	            // indexes as they stand in the cache.
                	            aTopoMap.edgeRTree.showRTreePlot("Edge RTree");
                	            break;
                	        case 3:
                	            aTopoMap.faceRTree.showRTreePlot("Face RTree");
                	            break;
                	        }
                	    case 3 :      		    
                           	while (true) {
                                        // Reset on every pass, so a false set by options 1 or 3
                                        // affects only that one load.
                                        boolean allFlag = true;
                                        System.out.print("[0-Back; 1-Load all; 2-Update all; 3-Load window; 4-Update window; 5-Update DB; 6-Clear cache; 7-CommitDB]");
                                        int menuNum = Integer.parseInt(reader.readLine());
                                        switch (menuNum) {
                                        case 0: continue main_switch_loop;
                                        // Option 1 sets allFlag false and falls through, so both
                                        // options make the same loadTopology call. Option 1 passes
                                        // false and option 2 passes the true value reset at the
                                        // top of each pass.
                                        case 1: allFlag = false; 
                                        case 2: if(aTopoMap.loadTopology(allFlag)) {
                                                    System.out.println("Got some entities");
                                                }  
                                                break;
                                        case 3: allFlag = false; // drop to case 4
                                        case 4: System.out.println("Input window xMin, yMin, xMax, yMax");    
                                                String window = reader.readLine();
                                                st = new StringTokenizer(window);
                                                if(aTopoMap.loadWindow(Double.parseDouble(st.nextToken()),
                                                	                   Double.parseDouble(st.nextToken()),
                                                                       Double.parseDouble(st.nextToken()),
                                                                       Double.parseDouble(st.nextToken()),
                                                                       allFlag)) {
                                                    System.out.println("Got some entities");
                                                }
                                                break;
                                        case 5: aTopoMap.updateTopology();
                                                break;
                                        case 6: aTopoMap.clearCache();
                                                break;
                                        case 7: aTopoMap.commitDB();
                                                break;
                                        }
                        	    }
                	    case 4 :      		    
                	        while (true) {
                                System.out.println("[0-Back;1-Add edge;2-Add loop;3-Add iso node;4-Add node;5-Change edge coords;");                       
                                System.out.println("6-Remove node; 7-Move node; 8-Move edge; 9-Remove edge; 10-Add line feature;");
                                System.out.println("11-Add polygon feature; 12-Add point feature; 13-Add JGeometry polygon; 14-Add query geom(s);");
                                System.out.print("15-Remove obsolete nodes ] ");
                        	    int editMenuItem = Integer.parseInt(reader.readLine());
                                switch (editMenuItem) {
                                case 0:
                                    continue main_switch_loop;
                                case 1:
                                    System.out.println("Input node1 ID, node2 ID, coord count(not inc. nodes), coords");
                                    String coords = reader.readLine();
                                    st = new StringTokenizer(coords);
                                    int node1ID = Integer.parseInt(st.nextToken());
                                    int node2ID = Integer.parseInt(st.nextToken());
                                    int numCoords = Integer.parseInt(st.nextToken());
                                    // Two slots are added for the end points, which come from the
                                    // nodes rather than from the input. For example, a count of 3
                                    // gives 5 points, with the nodes at index 0 and index 4.
                                    Point2DD[] newEdgeCoords = new Point2DD[numCoords + 2];
                                    Node node1Instance = aTopoMap.getNode(node1ID);
                                    Node node2Instance = aTopoMap.getNode(node2ID);
                                    newEdgeCoords[0] = new Point2DD(node1Instance.coord);
                                    newEdgeCoords[numCoords + 1] = new Point2DD(node2Instance.coord);
                                    for(int i = 0; i < numCoords; i++) {
                                        newEdgeCoords[i + 1] = new Point2DD(Double.parseDouble(st.nextToken()),
                                                 	                        Double.parseDouble(st.nextToken()));
                                    }
                                    int newEdgeID = aTopoMap.addEdge(node1ID, node2ID, newEdgeCoords);
                                    System.out.print("Edge ID " + newEdgeID + " added ");
                                    Edge newEdgeInstance = aTopoMap.getEdge(newEdgeID);
                                    // Different faces on the two sides of the new edge mean the
                                    // edge divided a face.
                                    if(newEdgeInstance.boundedFaceL != newEdgeInstance.boundedFaceR) {
                                        System.out.println("and face split");
                                    } else {
                                        System.out.println();
                                    }
                                    break;
                                case 2:
                                    System.out.println("Input node ID, coord count(not inc. nodes), coords");
                                    coords = reader.readLine();
                                    st = new StringTokenizer(coords);
                                    node1ID = Integer.parseInt(st.nextToken());
                                    node1Instance = aTopoMap.getNode(node1ID);
                                    numCoords = Integer.parseInt(st.nextToken());
                                    newEdgeCoords = new Point2DD[numCoords + 2];
                                    newEdgeCoords[0] = new Point2DD(node1Instance.coord);
                                    // The loop starts and ends at the same node coordinate, so
                                    // both end slots get that position.
                                    newEdgeCoords[numCoords + 1] = new Point2DD(node1Instance.coord);
                                    for(int i = 0; i < numCoords; i++) {
                                        newEdgeCoords[i + 1] = new Point2DD(Double.parseDouble(st.nextToken()),
                                                 	                        Double.parseDouble(st.nextToken()));
                                    }
                                    newEdgeID = aTopoMap.addLoop(node1ID, newEdgeCoords);
                                    System.out.println("Edge ID " + newEdgeID + " inserted");
                                    newEdgeInstance = aTopoMap.getEdge(newEdgeID);
                                    // Which side holds the new face depends on orientation: the
                                    // right face for a clockwise ring, the left face otherwise.
                                    int faceID = CompGeom.isClockwise(newEdgeCoords) ? 
                                                                    newEdgeInstance.boundedFaceR :
                                                                    newEdgeInstance.boundedFaceL;
                                    System.out.println("Face ID " + faceID + " inserted");
                                    break;
                                case 3:
                                    System.out.println("Input coordinate pair");
                                    coords = reader.readLine();
                                    st = new StringTokenizer(coords);
                                    double x = Double.parseDouble(st.nextToken());
                                    double y = Double.parseDouble(st.nextToken());
                                    int newNodeID = aTopoMap.addIsolatedNode(new Point2DD(x,y));
                                    System.out.println("Node ID " + newNodeID + " inserted");
                                    break;
                                case 4:
                                    System.out.println("Input edge ID, coordinate pair, coordIndex, openCode");
                                    coords = reader.readLine();
                                    st = new StringTokenizer(coords);
                                    int edgeID = Integer.parseInt(st.nextToken());
                                    x = Double.parseDouble(st.nextToken());
                                    y = Double.parseDouble(st.nextToken());
                                    int coordIndex = Integer.parseInt(st.nextToken());
                                    // An openCode of 1 gives true; any other value gives false.
                                    boolean openCode = Integer.parseInt(st.nextToken()) == 1 ? true : false;
                                    newNodeID = aTopoMap.addNode(edgeID, new Point2DD(x,y), coordIndex, openCode);
                                    System.out.println("Node ID " + newNodeID + " inserted");
                                    break;   
                                case 5:
                                    System.out.println("Input edge ID, coord count(not inc. nodes), coords");
                                    coords = reader.readLine();
                                    st = new StringTokenizer(coords);
                                    edgeID = Integer.parseInt(st.nextToken());
                                    Edge editEdge = aTopoMap.getEdge(edgeID);
                                    numCoords = Integer.parseInt(st.nextToken());
                                    newEdgeCoords = new Point2DD[numCoords + 2];
                                    node1Instance = aTopoMap.getNode(editEdge.originNode);
                                    node2Instance = aTopoMap.getNode(editEdge.endNode);
                                    // The edge's existing end coordinates are kept, so only the
                                    // interior vertices are replaced and the edge stays attached
                                    // to its nodes.
                                    newEdgeCoords[0] = new Point2DD(editEdge.coords[0]);
                                    newEdgeCoords[numCoords + 1] = new Point2DD(editEdge.coords[editEdge.coords.length - 1]);
                                    for(int i = 0; i < numCoords; i++) {
                                        newEdgeCoords[i + 1] = new Point2DD(Double.parseDouble(st.nextToken()),
                                                 	                        Double.parseDouble(st.nextToken()));
                                    }
                                    aTopoMap.changeEdgeCoords(edgeID, newEdgeCoords);
                                    break;
                                case 6:
                                    System.out.println("Input node ID");
                                    String nodeID = reader.readLine();
                                    st = new StringTokenizer(nodeID);
                                    aTopoMap.removeNode(Integer.parseInt(st.nextToken()));
                                    break;
                                case 7:
                                    System.out.println("Input node ID and new position x,y");
                                    nodeID = reader.readLine();
                                    st = new StringTokenizer(nodeID);
                                    node1ID = Integer.parseInt(st.nextToken());
                                    Point2DD newPos = new Point2DD(Double.parseDouble(st.nextToken()),
                                                                   Double.parseDouble(st.nextToken()));
                                    // The star is read before the move so each incident edge can
                                    // be rebuilt with its node end at the new position.
                                    int[] rotStar = aTopoMap.getNodeStar(node1ID);
                                    // newStar must line up with rotStar: row edgeNum holds the
                                    // full new shape of the edge at the same star position.
                                    Point2DD[][] newStar = new Point2DD[rotStar.length][];
                                    for(int edgeNum = 0; edgeNum < rotStar.length; edgeNum++) {
                                        Edge tempEdge = aTopoMap.getEdge(rotStar[edgeNum]);
                                        newStar[edgeNum] = new Point2DD[tempEdge.coords.length];
                                        for(int i = 0; i < tempEdge.coords.length; i++) {
                            			    newStar[edgeNum][i] = new Point2DD(tempEdge.coords[i]);
                        		        }
                        		        // A positive star entry means the edge starts at this
                        		        // node, so its first coordinate moves. A negative entry
                        		        // means it ends here, so its last coordinate moves. For a
                        		        // loop edge, whose origin and end node are the same, both
                        		        // ends move so the edge stays closed.
                        		        if(rotStar[edgeNum] > 0) {
                        		            newStar[edgeNum][0] = newPos;
                        				    if(tempEdge.originNode == tempEdge.endNode)
                        		                newStar[edgeNum][tempEdge.coords.length - 1] = newPos;
                        				} else {
                        				    newStar[edgeNum][tempEdge.coords.length - 1] = newPos;
                        				    if(tempEdge.originNode == tempEdge.endNode)
                        		                newStar[edgeNum][0] = newPos;
                        				}
                        			}
                        			ArrayList<Integer> movedNodes = new ArrayList<Integer>();
                        			ArrayList<Integer> movedEdges = new ArrayList<Integer>();
                                    // The two lists are filled with the isolated nodes and edges
                                    // that moved along with the node.
                                    aTopoMap.moveNode(node1ID, newStar, movedNodes, movedEdges, true);
                                    System.out.print("Moved iso nodes: ");
                                    for(int i = 0; i < movedNodes.size(); i++) {
                                        System.out.print(movedNodes.get(i) + " ");
                                    }
                                    System.out.println();
                                    System.out.print("Moved iso edges: ");
                                    for(int i = 0; i < movedEdges.size(); i++) {
                                        System.out.print(movedEdges.get(i) + " ");
                                    }
                                    System.out.println();
                                    break;
                                case 8:
                                    System.out.println("Input edge ID, lift and reattach node IDs");
                                    String edgeDetails = reader.readLine();
                                    st = new StringTokenizer(edgeDetails);
                                    edgeID = Integer.parseInt(st.nextToken());
                                    editEdge = aTopoMap.getEdge(edgeID);
                                    node1ID = Integer.parseInt(st.nextToken());
                                    node2ID = Integer.parseInt(st.nextToken());
                                    Node reattachPointNode = aTopoMap.getNode(node2ID);
                                    Point2DD[] newShape = new Point2DD[editEdge.coords.length];
                                    for(coordIndex = 0; coordIndex < editEdge.coords.length; coordIndex++) {
                                        newShape[coordIndex] = new Point2DD(editEdge.coords[coordIndex]);
                                    }
                                    // If the lifted node is the origin, the first coordinate is
                                    // replaced by the reattach node's position; otherwise the last
                                    // one is. All other vertices keep the current shape.
                                    if(editEdge.originNode == node1ID) {
                                        newShape[0] = new Point2DD(reattachPointNode.coord);
                                    } else {
                                        newShape[newShape.length - 1] = new Point2DD(reattachPointNode.coord);
                                    }
                                    movedNodes = new ArrayList<Integer>();
                        			movedEdges = new ArrayList<Integer>();
                                    // Like moveNode, this fills the lists with the isolated nodes
                                    // and edges that moved with the edge.
                                    aTopoMap.moveEdge(edgeID, node1ID, node2ID, newShape, movedNodes, movedEdges, true);
                                    System.out.print("Moved iso nodes: ");
                                    for(int i = 0; i < movedNodes.size(); i++) {
                                        System.out.print(movedNodes.get(i) + " ");
                                    }
                                    System.out.println();
                                    System.out.print("Moved iso edges: ");
                                    for(int i = 0; i < movedEdges.size(); i++) {
                                        System.out.print(movedEdges.get(i) + " ");
                                    }
                                    System.out.println();
                                    break;
                                case 9:
                                    System.out.println("Input edge ID");
                                    String EIDStr = reader.readLine();
                                    st = new StringTokenizer(EIDStr);
                                    aTopoMap.removeEdge(Integer.parseInt(st.nextToken()));
                                    break;  
                                case 10:
                                    System.out.println("Input coord count, coords");
                                    coords = reader.readLine();
                                    st = new StringTokenizer(coords);
                                    numCoords = Integer.parseInt(st.nextToken());
                                    newEdgeCoords = new Point2DD[numCoords];
                                    for(int i = 0; i < numCoords; i++) {
                                        newEdgeCoords[i] = new Point2DD(Double.parseDouble(st.nextToken()),
                                                 	                        Double.parseDouble(st.nextToken()));
                                    }
                                    // The returned edge IDs follow the sequence of the input line.
                                    int edgeIDs[] = aTopoMap.addLinearGeometry(newEdgeCoords);
                                    System.out.println("Inserted edges in sequence");
                                    for(int i = 0; i < edgeIDs.length; i++) {
                                        System.out.print(edgeIDs[i] + " ");
                                    }
                                    System.out.println();
                                    break;
                                case 11:
                                    System.out.println("Input coord count, coords");
                                    coords = reader.readLine();
                                    st = new StringTokenizer(coords);
                                    numCoords = Integer.parseInt(st.nextToken());
                                    Point2DD[] coords2DD = new Point2DD[numCoords];
                                    for(int i = 0; i < numCoords; i++) {
                                    	coords2DD[i] = new Point2DD(Double.parseDouble(st.nextToken()),
                                    		                        Double.parseDouble(st.nextToken()));
                                    }
                                    int[] faceIDs = aTopoMap.addPolygonGeometry(coords2DD);
                                    System.out.println("Covering faces");
                                    for(int i = 0; i < faceIDs.length; i++) {
                                    	System.out.print(faceIDs[i] + " ");
                                    }
                                    System.out.println();
                                    break;
                                case 12:
                                    System.out.println("Input coord");
                                    coords = reader.readLine();
                                    st = new StringTokenizer(coords);
                                    newNodeID = aTopoMap.addPointGeometry(new Point2DD(Double.parseDouble(st.nextToken()),
                                    		                                           Double.parseDouble(st.nextToken())));
                                    System.out.println("Inserted or reused node ID: " + newNodeID);
                                    break;
                                case 13:
                                    System.out.println("Input number of rings and coord count for each ring");
                                    coords = reader.readLine();
                                    st = new StringTokenizer(coords);
                                    int numRings = Integer.parseInt(st.nextToken());
                                    int allCoordCount = 0;
                                    int[] numRingCoords = new int[numRings];
                               
                                    for(int i = 0; i < numRings; i++) {
                                    	numRingCoords[i] = Integer.parseInt(st.nextToken());
                                    	allCoordCount += numRingCoords[i];
                                    }
                              
                                    // Each coordinate takes two doubles, so rings of 5 and 4
                                    // coordinates need 18 slots.
                                    double[] rawCoords = new double[allCoordCount << 1];
                                    int rawCoordsIndex = 0;
                                    
                                    for(int i = 0; i < numRings; i++) {
                                    	System.out.println("Input " + numRingCoords[i] + " coord pairs for ring " + (i + 1));
                                    	coords = reader.readLine();
                                    	st = new StringTokenizer(coords);
                                    	for(int j = 0; j < numRingCoords[i]; j++) {
                                    		rawCoords[rawCoordsIndex++] = Double.parseDouble(st.nextToken());
                                    		rawCoords[rawCoordsIndex++] = Double.parseDouble(st.nextToken());
                                    	}
                                    }
                                    
                                    int[] elemInfo = new int[3 * numRings];
                                    rawCoordsIndex = 0;
                                    // Each ring adds a triplet of ordinate offset, element type
                                    // and interpretation. The offset is 1-based into rawCoords and
                                    // moves by two doubles per coordinate. For example, rings of 5
                                    // and 4 coordinates get offsets 1 and 11.
                                    for(int i = 0; i < numRings; i++) {
                                    	elemInfo[3 * i] = rawCoordsIndex + 1;
                                        // Only the first ring is the exterior; every later ring is
                                        // treated as an interior ring.
                                        elemInfo[3 * i + 1] = i == 0 ? JGeometry.ETYPE_POLYGON_EXTERIOR : JGeometry.ETYPE_POLYGON_INTERIOR;
                                        // Interpretation 1 means the ring's vertices are joined by
                                        // straight line segments.
                                        elemInfo[3 * i + 2] = 1;
                                        rawCoordsIndex += numRingCoords[i] << 1;
                                    }
                                    // The geometry is built with SRID 0 and then given the
                                    // topology's SRID, so its coordinates are taken to be in the
                                    // topology's SRS.
                                    JGeometry aGeom = new JGeometry(JGeometry.GTYPE_POLYGON, 0, elemInfo, rawCoords);
                                    aGeom.setSRID(aTopoMap.srid);
                                    // The result is the list of faces that cover the polygon.
                                    int[] topoIDs = aTopoMap.addPolygonGeometry(aGeom);
                                    System.out.println("Covering faces");
                                    for(int i = 0; i < topoIDs.length; i++) {
                                    	System.out.print(topoIDs[i] + " ");
                                    }
                                    System.out.println();
                                    break;
                                case 14:
                                    System.out.println("Input SQL query returning 1 or more sdo_geoms from the DB - end with ;");
                                    coords = new String();
                                    String queryLine;
                                    // Lines are appended with a leading space until one ends with
                                    // ';'. The trailing ';' is cut off before the query runs.
                                    do {
                                        queryLine = reader.readLine();
                                        coords = coords + " " + queryLine;
                                    } while(queryLine.charAt(queryLine.length() - 1) != ';');
                                    Statement stmt = aCon.createStatement();
                                    ResultSet rset = stmt.executeQuery(coords.substring(0, coords.length() - 1));
                                    boolean queryIsEmpty = true;
                                    int newGeomCount = 0, batch = 0;
                                    Date startDate = new Date();
                                    while(rset.next ()) {
                                        queryIsEmpty = false;
                                        // rebuild the indexes every 1000 rows of larger result sets
                                        newGeomCount++;
                                        batch++;
                                        // The counter counts every row read, whether or not its
                                        // geometry is null.
                                        if(batch == 1000) {
                                            aTopoMap.createEdgeIndex();
                                            aTopoMap.createFaceIndex();
                                            // Resetting the counter means the indexes are rebuilt
                                            // after rows 1000, 2000 and so on.
                                            batch = 0;
                                        }
                                        
                                        STRUCT thisSTRUCT = (STRUCT)rset.getObject(1);
                                        
                                        // Null geometry rows are skipped, but they have already
                                        // been counted in newGeomCount and batch.
                                        if(thisSTRUCT == null) continue;

                                        JGeometry aGtypeInstance = JGeometry.load(thisSTRUCT);
                                        
                                        // Only point, line and polygon gtypes, single or multi,
                                        // are added; any other gtype is reported and skipped.
                                        switch(aGtypeInstance.getType()) {
                                        case JGeometry.GTYPE_POINT:
                                            // The node ID comes from addPointGeometry, which may
                                            // insert a new node or reuse an existing one.
                                            newNodeID = aTopoMap.addPointGeometry(aGtypeInstance);
                                            System.out.println("Point geom with composing node ID: " + newNodeID);
                                            break;
                                        case JGeometry.GTYPE_CURVE:
                                        case JGeometry.GTYPE_MULTICURVE:
                                            edgeIDs = aTopoMap.addLinearGeometry(aGtypeInstance);
                                            System.out.print("Line geom with composing edge IDs:");
                                            for(int i = 0; i < edgeIDs.length; i++) {
                                    	        System.out.print(" " + edgeIDs[i]);
                                            }
                                            System.out.println();
                                            break;
                                        case JGeometry.GTYPE_POLYGON:
                                        case JGeometry.GTYPE_MULTIPOLYGON:
                                            System.out.print(newGeomCount + " Polygon geom with composing face IDs:");
                                            faceIDs = aTopoMap.addPolygonGeometry(aGtypeInstance);
                                            for(int i = 0; i < faceIDs.length; i++) {
                                    	        System.out.print(" " + faceIDs[i]);
                                            }
                                            System.out.println();
                                            break;
                                        default:
                                            System.out.println("Query result geometry is not a gtype supported for this test");
                                        }
                                    }
                                    // Start and finish times are printed only when the query
                                    // returned at least one row.
                                    if(queryIsEmpty) {
                                        System.out.println("Query return was empty");
                                    } else {
                                        System.out.println("Time started : " + startDate);
                                        System.out.println("Time finished: " + new Date());
                                    }
                                    rset.close();
                                    stmt.close();
                                    break;
                               case 15:
                                   if(aTopoMap.removeObsoleteNodes()) {
                                       System.out.println("One or more nodes were removed");
                                   }
                               default:
                            }
                	        }
                	    default:
                	}             	
                }          
                } catch (EOFException exp) {System.exit(0);
                } catch (Exception e) { e.printStackTrace(); continue; }
                System.exit(0);
            }
        } catch (Exception e) {
            // Failures before the menu starts, such as a bad connection or a failing constructor,
            // end the program with status 1.
            e.printStackTrace(System.out);
            System.exit(1);
        }    
    }

    // Read only Accessor methods 

    public int getSrid() {
        return srid;
    }     
    
    /**
     * Returns the value held in topoTxID, which starts at 0.
     */
    public int getTopoTransactionID() {
        return topoTxID;
    }     
    
    public String getTopoName() {
        return topologyName;
    }    
    
    public boolean getIsEditable() {
        return isEditable;
    }
    
    /**
     * Closes every statement this map prepared. Unlike dispose, it leaves the connection's
     * autocommit setting as it is and passes any SQLException to the caller.
     */
    public void closeStmt() throws SQLException {	    	
        if(stmt != null) stmt.close();
        // Null slots are skipped, so slots that were never prepared are allowed.
        for(int i = 0; i < pstmt.length; i++) {
            if(pstmt[i] != null) pstmt[i].close();
        }
        if(pstmt_newEdgeID != null) pstmt_newEdgeID.close();
        if(pstmt_newNodeID != null) pstmt_newNodeID.close();
        if(pstmt_newFaceID != null) pstmt_newFaceID.close();
    }
    
    /**
     * Does the same cleanup as dispose when the object is collected. The first SQLException ends
     * the cleanup, so the remaining statements and the autocommit reset are skipped.
     */
    protected void finalize() {
        try {           
            if(stmt != null) stmt.close();
            for(int i = 0; i < pstmt.length; i++) {
            if(pstmt[i] != null) pstmt[i].close();
            }
            if(pstmt_newEdgeID != null) pstmt_newEdgeID.close();
            if(pstmt_newNodeID != null) pstmt_newNodeID.close();
            if(pstmt_newFaceID != null) pstmt_newFaceID.close();
            conn.setAutoCommit(oldAutoCommit);  // reset the original setting
        } catch (SQLException exp) {}
    }

	/**
	 * Closes all prepared statements and restores the connection's autocommit state as it was
	 * recorded in oldAutoCommit. The connection itself stays open. The first SQLException ends the
	 * cleanup silently, and the remaining steps are skipped.
	 */
	public void dispose() {
        try {           
            if(stmt != null) stmt.close();
            for(int i = 0; i < pstmt.length; i++) {
                if(pstmt[i] != null) pstmt[i].close();
            }
            if(pstmt_newEdgeID != null) pstmt_newEdgeID.close();
            if(pstmt_newNodeID != null) pstmt_newNodeID.close();
            if(pstmt_newFaceID != null) pstmt_newFaceID.close();
            // This runs last, after all the statements are closed.
            conn.setAutoCommit(oldAutoCommit);  // reset the original setting
		} catch (SQLException e) {}
	}
}
