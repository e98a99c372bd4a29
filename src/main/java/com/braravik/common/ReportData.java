/*
 * A serializable row bean that declares no fields of its own.
 */
package com.braravik.common;

import com.braravik.common.dao.Data;

/**
 * One row of a statistics report.
 */
public class ReportData implements Data {

    private static final long serialVersionUID = 6409371263842035127L;
}
