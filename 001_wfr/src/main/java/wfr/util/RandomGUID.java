package wfr.util;

public class RandomGUID {
}
