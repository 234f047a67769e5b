package export;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Writes a DOM tree as tab-separated text. Each top-level child is first pre-scanned for the
 * element whose closing ends a row and for how many values each repeated element adds. It is then
 * walked depth-first, taking "name" attributes as titles and "value" attributes as cells. All
 * state is static and shared by every instance, and rows are buffered in Row and flushed at
 * top-level boundaries, after the title line.
 */
public class TSV {
    /**
     * Maps an element name to the number of values it adds to a row; it starts as direct
     * named-child counts, later replaced by subtree totals.
     */
    static Map<String,Integer> levels = new HashMap<String,Integer>();
  	/**
  	 * Names already summed in one getValueCnt walk, so that each name counts once.
  	 */
  	static Map<String, Integer> visited_rm = new HashMap<String,Integer>();
  	static Vector<Level> level_visited = new Vector<Level>();
  	static Vector<String> element_visited = new Vector<String>();
  	/**
  	 * The deepest level findMinLevel reached, and a named element met there whose closing triggers
  	 * a row.
  	 */
  	static int minLevel = 0;
 	static String minElement = "aaa";
  	static boolean minVisited = false;
  	static boolean stopTitles = false;
  	static int rowLevel = 0;
  	static Vector<String> Titles=new Vector<String>();    	
  	static Vector<String> Row=new Vector<String>();
  	static Vector<String> currentRow=new Vector<String>();

    public TSV(Element el, DataOutputStream dos) throws IOException {
        super();
        printElement(el, 0, dos);
    }

  	/**
  	 * After the first row closes, a repeated element with a count drops that many trailing values
  	 * from currentRow, so its new values replace the previous record's while its ancestors' values
  	 * stay.
  	 */
  	private static void deleteFromCurrentRow(Element el) {
  	  	int count=0;
  		if (minVisited  && element_visited.contains(el.getNodeName()) && levels.containsKey(el.getNodeName())) {
  			count=levels.get(el.getNodeName()).intValue();	
  		    System.out.println(el.getNodeName()+":"+count);
  		    for (int j=0; j<count; j++)  			
  		        if (currentRow.size()>0)
  			      currentRow.remove(currentRow.size()-1);
  		}				
  	}
  	
  	/**
  	 * Adds to val the levels count of each distinct element name in el's subtree, el included.
  	 */
  	private static int getValueCnt(Element el, int val) {
       	int currVal=val;
       	int count=0;

       	NodeList tagList = el.getChildNodes();


       	if ( !visited_rm.containsKey(el.getNodeName())) {
           if ( levels.get(el.getNodeName()) != null)
                 count=levels.get(el.getNodeName()).intValue();
       		currVal=currVal+count;
       		visited_rm.put(el.getNodeName(), new Integer(0));				
  		}
      	for (int i = 0; i < tagList.getLength(); i++) { 
      		Element currentEl = (Element) tagList.
              	item(i);  
 
      		currVal=getValueCnt(currentEl,currVal);
      	}
		return currVal;
  	}

  	
  	private static void levelsReview(Element el) {
      	NodeList tagList = el.getChildNodes();

      	for (int i = 0; i < tagList.getLength(); i++) { 
      		Element currentEl = (Element) tagList.
              	item(i);

      		visited_rm.clear();

      		// Example: P holds rec, which has two named fields and a child sub with one, so the
      		// counts start as rec 2 and sub 1. Reviewing P's children sets rec to 2+1 = 3, the
      		// values one rec record adds. Updates are made in place, so later totals read counts
      		// already replaced.
      		if ( levels.get(currentEl.getNodeName()) != null)
      		  levels.put(currentEl.getNodeName(), new Integer(getValueCnt((Element)currentEl.getParentNode(),0))); 

          	levelsReview(currentEl);
      	}

      }


  	private static void findMinLevel (Element el, int level) {	
  		int cnt = 0;
      	Element parent=null;

      	NodeList tagList = el.getChildNodes();
  		
  		if (minLevel<level) minLevel=level;
      	 
      	for (int i = 0; i < tagList.getLength(); i++) { 
      		Element currentEl = (Element) tagList.
              	   item(i); 
      		
      		// Named children are counted, and the count is stored under their parent's name after
      		// the loop.
      		if (currentEl.getAttribute("name").length()>0) {
      			parent=(Element)currentEl.getParentNode();
      			cnt++;		
      			if (level==minLevel) minElement=currentEl.getNodeName();
      		}

      		findMinLevel(currentEl, level+1);
      	}
      	
        if (cnt>0) 
            levels.put(parent.getNodeName(), new Integer(cnt));   
     } 	
	
  	
     private static void printElement(Element el, int level, DataOutputStream dos) throws IOException {     
     try {
    
     	NodeList tagList = el.getChildNodes();
     	
      	for (int i = 0; i < tagList.getLength(); i++) { 
      		// Every child is cast to Element, so text or comment nodes, including indentation
      		// whitespace, end the walk with an exception.
      		Element currentEl = (Element) tagList.
              	item(i);
     		// When a counted element is shallower than the last recorded one, the deeper names
     		// leave element_visited so they are not taken for repeats.
     		if ( levels.get(currentEl.getNodeName()) != null) {
  		      Level currentLevel=new Level(currentEl.getNodeName(),level);
  		      
  		      if (!level_visited.isEmpty()) {
  		    	  Level previousLevel=level_visited.lastElement();
  		    	  int count=0;
  		    	  
  		    	  while (currentLevel.level < previousLevel.level) {
  		    		  count++;
  		    		  element_visited.remove(previousLevel.name);
  		    		  // walks back from the last recorded level and stops at the first one
  		    		  previousLevel=count<level_visited.size() ? level_visited.elementAt(level_visited.size()-1-count) : currentLevel;
  		    	  }
   		      }
  		      level_visited.add(currentLevel);
     		}
    		// A new top-level child flushes earlier rows, resets the shared state and pre-scans
    		// this child before it is walked.
    		if (level==0) { 
       			minLevel = 0;
      			minElement = "aaa";
      			stopTitles = false;
      		    minVisited = false;
      			for (int j=0; j<Row.size(); j++)
      				dos.writeBytes(Row.elementAt(j));
      			Row.clear();
      			currentRow.clear();
       			Titles.clear();
          		levels.clear();
      		    findMinLevel(currentEl, 0);
      		    levelsReview(currentEl);
      		}
       		
    		deleteFromCurrentRow(currentEl);
      		
      		  	
  	        // Titles grow only until the first row is written; values always go to currentRow.
  	        if (currentEl.getAttribute("name").length()>0) {
  	        	if (!stopTitles) {
  		            Titles.addElement(currentEl.getAttribute("name"));
  		            Titles.addElement("\t");
  	        	}
                currentRow.addElement(currentEl.getAttribute("value"));  	        	
  	        }     		
  	        
           	printElement(currentEl, level+1, dos);  
           	
           	// Example: if minElement sits at depth 2, closing it sets rowLevel to 1, and the row
           	// is emitted when the depth-1 element containing it finishes in its caller's loop.
           	if (currentEl.getNodeName().equals(minElement)) {
          		minVisited=true;
  	            rowLevel = level-1;
           	}
           		
           	// The title line ends with a tab before its newline, and each cell is followed by a
           	// tab.
           	if (level == rowLevel && currentRow.size()>0) {  
           		if (!stopTitles) {
          		  for (int j=0; j<Titles.size(); j++)
                     dos.writeBytes(Titles.elementAt(j));
          		  if (Titles.size()>0)
          			  dos.writeBytes("\n");
          		}
          		for (int j=0; j<currentRow.size(); j++) {
          		    Row.addElement(currentRow.elementAt(j) + "\t");
          		}
          		Row.addElement("\n");                      		  	
                // Moves rowLevel out of reach so the row is written once; it is set again only when
                // minElement next closes.
                rowLevel=10000;
  	            stopTitles=true;
  	        }
           	
           // When a top-level child ends, its buffered rows are written and the state is reset and
           // rescanned.
           if (level==0) {
       			System.out.println(currentEl.getNodeName());   
     			minLevel = 0;
    			minElement = "aaa";
    			stopTitles = false;
    		    minVisited = false;
    			for (int j=0; j<Row.size(); j++)
    				dos.writeBytes(Row.elementAt(j));
    			Row.clear();
    			currentRow.clear();
     			Titles.clear();
        		levels.clear();
    		    findMinLevel(currentEl, 0);
    		    levelsReview(currentEl);
    		 }     			 
           // Names are recorded after the element closes, so deleteFromCurrentRow sees a name only
           // when it recurs.
           element_visited.add(currentEl.getNodeName());
      	}     	
     	
    } catch (Exception e) {
        // Exceptions, including write failures, are printed and reach the caller.
        e.printStackTrace();
        throw e;
    }
     	
    }
}
