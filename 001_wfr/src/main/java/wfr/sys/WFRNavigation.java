package wfr.sys;

import java.sql.ResultSet;

import wfr.util.Logger;

/**
 * This class defines all the possible navigation operations that
 * can be done in a cursor. It's updates the type of those possible operations 
 * according to the position of the cursor among the resulted rows
 */
public class WFRNavigation {
    private boolean prev;
    private boolean first;
    private boolean last;
    private static Logger logger = Logger.getLogger(WFRNavigation.class);
    private boolean next;
    
    public void setLast(boolean value) {
        this.last = value;
    }
    
    public boolean hasFirst() {
        return first;
    }
    
    public boolean hasPrev() {
        return prev;
    }
    
    public boolean hasLast() {
        return last;
    }
    
    public boolean hasNext() {
        return next;
    }    
    
    /** 
     * Defines the available navigation operations from the current cursor position
     * @param rs
     * @param data
     * @throws Exception
     */
    public WFRNavigation(ResultSet rs, WFRData data) throws Exception {            
        if(data.hasData(rs) && !data.isInInsert(rs)) {
            setFirst(!(rs.isBeforeFirst() || rs.isFirst()));
            setNext(!(rs.isLast() || rs.isAfterLast()));
            if(hasNext()) {
                try {
                    boolean hasNextRow = false;                        
                    if((hasNextRow = rs.next())) {
                        rs.previous();
                    }
                    if(hasNext()) {
                        if(!hasNextRow) {
                            rs.previous();
                            setNext(false); 
                        }
                    }
                } catch(Exception e) {
                    setNext(false);
                    logger.error("SYSTEM",data.getSystem().getCode(),e);
                }
            }
            
            setPrev(hasFirst());
            setLast(hasNext());                
        }
    }
    
    /** 
     * Indicates if has previous rows
     * @param value
     */
    public void setPrev(boolean value) {
        this.prev = value;
    }
    
    /** Empty class constructor. Does nothing */
    public WFRNavigation() {
    }
    
    /** Indicates if a resultSet is at the first row or not
     * 
     * @param value
     */
    public void setFirst(boolean value) {
        this.first = value;
    }
    
    /** Indicates if a resultSet holds some rows after the current one
     * 
     * @param value
     */
    public void setNext(boolean value) {
        this.next = value;
    }
        
}
