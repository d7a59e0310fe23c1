/*
 * Enumerates transfer states, each carrying a fixed integer code exposed through getValue.
 */
package com.ibm.tequila.httpClient;

/**
 * Various file transmission states
 * 
 * @category HTTPDownloader
 */
public enum Status {
	NEW(110), 
	CONNECTING(111), 
	DOWNLOADING(113),
	USER_PAUSED(2),
	USER_CANCEL(141),
	COMPLETE(100),
	ERROR_BADCRC(136),
	ERROR_WRITE(135),
	ERROR_READ(134);
	
    /**
     * Codes are distinct across constants and are set only by the constructor.
     */
    private int value = 0 ;
    
    private Status(int _value) {
        this.value = _value ;
    }
    
    public int getValue() {
        return value ;
    }

}
