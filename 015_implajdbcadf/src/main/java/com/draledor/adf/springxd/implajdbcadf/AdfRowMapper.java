/*
 * Turns the current row of a JDBC result set into a JsonObject, with one entry per column keyed by
 * the label after ImportUtils.parseColumn and every value stored as a string; a null result set
 * gives an empty object.
 */
package com.draledor.adf.springxd.implajdbcadf;

import com.draledor.adf.client.api.JsonObject;
import com.draledor.adf.grid.utils.ImportUtils;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class AdfRowMapper implements RowMapper<JsonObject>  {

	@Override
	public JsonObject mapRow(ResultSet rs, int rowNum) throws SQLException {
		JsonObject jsonObj = JsonObject.create();
		String label = null;
		if(rs != null){
			  ResultSetMetaData rsmd = rs.getMetaData();
			  Object val = null;
			  // JDBC numbers columns from 1, so the loop bound is the count plus one; a
			  // three-column row visits columns 1, 2 and 3.
			  int len = rsmd.getColumnCount() + 1 ;
			  for (int i = 1; i< len; i++) {
				  val = rs.getObject(i);
				  label = rsmd.getColumnLabel(i);
				  label = ImportUtils.parseColumn(label);
				  // every value is stored as a string, null becomes empty
				  if(val!=null){
					  jsonObj.append(label, String.valueOf(val));
				  }else{
					  jsonObj.append(label, "");
				  }
				  
			  }
		 }
	
		return jsonObj;
	}

}
