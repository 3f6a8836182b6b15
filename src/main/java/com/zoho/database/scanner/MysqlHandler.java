/*
 * Reads MySQL metadata from INFORMATION_SCHEMA over JDBC and turns it into model objects: check
 * constraints, views, a function-listing query, partition keys and partitions. Every query filters
 * on connection.getCatalog(), and the schema argument is never read. The partition methods depend
 * on call order: preparePartitions returns an empty map unless the table builder already holds a
 * partition key, such as the one preparePartitionKey builds. Rows are read in partition then
 * subpartition order, so the first row of a partition creates its builder and later rows add
 * subpartitions to it.
 */
package com.zoho.database.scanner;

import com.zoho.database.model.CheckConstraint;
import com.zoho.database.model.HashModel;
import com.zoho.database.model.ListModel;
import com.zoho.database.model.Partition;
import com.zoho.database.model.PartitionKey;
import com.zoho.database.model.PartitionModel;
import com.zoho.database.model.PartitionScheme;
import com.zoho.database.model.PartitionType;
import com.zoho.database.model.RangeModel;
import com.zoho.database.model.Table;
import com.zoho.database.model.View;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

public class MysqlHandler implements DBHandler{

	@Override
	public void prepareCheckConstraints(Connection connection, String schema, Table.Builder tableBuilder) throws SQLException {
		DatabaseMetaData metaData=connection.getMetaData();
		// check constraints are only available from MySQL 8 onwards
		if(metaData.getDatabaseMajorVersion()>=8) {
			// The join matches on both schema and constraint name, and the table_name filter keeps
			// only this table's constraints.
			String sql ="SELECT tc.table_name as TABLE_NAME, cc.constraint_name as CONSTRAINT_NAME, cc.check_clause as CONSTRAINT_DEFINITION FROM INFORMATION_SCHEMA.CHECK_CONSTRAINTS cc join INFORMATION_SCHEMA.TABLE_CONSTRAINTS tc on tc.constraint_schema=cc.constraint_schema and cc.constraint_name =tc.constraint_name where tc.constraint_type='CHECK' and cc.constraint_schema = ? and tc.table_name = ?";
			try(PreparedStatement prepareStatement = connection.prepareStatement(sql)){
				// The connection's current catalog fills the schema slot, not the schema
				// parameter.
				prepareStatement.setString(1, connection.getCatalog());
				prepareStatement.setString(2, tableBuilder.name());
		        try(ResultSet rs =prepareStatement.executeQuery()){
		        	while(rs.next()) {
		        		CheckConstraint checkConstraint=CheckConstraint.builder()
		        		.name(rs.getString(CheckConstraint.MetaDataLabel.CONSTRAINT_NAME.name()))
		        		.tableName(rs.getString(CheckConstraint.MetaDataLabel.TABLE_NAME.name()))
		        		.definition(rs.getString(CheckConstraint.MetaDataLabel.CONSTRAINT_DEFINITION.name()))
		        		.build();
		        		tableBuilder.checkConstraint(checkConstraint);
		        	}
		        }
		    }
		}
	}
	
	@Override
	public String getSQLQueryForFunctions(Connection connection, String schema) throws SQLException {
		if(connection!=null) {
			String catalog=connection.getCatalog();
			// escape single quotes since the catalog is embedded in a string literal
			return"SELECT IP.specific_name as FUNCTION_NAME, IP.PARAMETER_MODE as PARAMETER_MODE, IP.PARAMETER_NAME as ARGUMENT_NAME, IP.DATA_TYPE as ARGUMENT_TYPE, IR.DATA_TYPE AS RETURN_TYPE, ROUTINE_DEFINITION AS FUNCTION_DEFINITION FROM INFORMATION_SCHEMA.PARAMETERS IP JOIN INFORMATION_SCHEMA.ROUTINES IR ON IR.ROUTINE_SCHEMA = IP.SPECIFIC_SCHEMA AND IP.SPECIFIC_NAME = IR.SPECIFIC_NAME WHERE IP.SPECIFIC_SCHEMA = '" +(catalog!=null ? catalog.replace("'", "''") : null)+ "' AND IR.ROUTINE_TYPE = 'FUNCTION'";
		}
		return null;
	}
	
	@Override
	public List<View> prepareViews(Connection connection, String schema) throws SQLException {
		String sql="select table_name as VIEW_NAME, view_definition as VIEW_DEFINITION, is_updatable as IS_UPDATABLE from information_schema.views where table_schema=?";
		List<View> views =new ArrayList<View>();
		try(PreparedStatement prepareStatement = connection.prepareStatement(sql);){
			prepareStatement.setString(1, connection.getCatalog());
			try(ResultSet rs=prepareStatement.executeQuery();){
				while(rs.next()) {
					View view =View.builder().name(rs.getString(View.MetaDataLabel.VIEW_NAME.name())).definition(rs.getString(View.MetaDataLabel.VIEW_DEFINITION.name())).build();
					views.add(view);
				}
			}
		}
		return views;
	}
	
	   @Override
		public PartitionKey preparePartitionKey(@Nonnull Connection connection ,@Nonnull Table.Builder tableBuilder,String schema, Map<String, PartitionScheme> partitionSchemeMap) throws SQLException {
			String sql ="SELECT TABLE_NAME,PARTITION_ORDINAL_POSITION,SUBPARTITION_ORDINAL_POSITION,PARTITION_METHOD,PARTITION_EXPRESSION FROM information_schema.partitions WHERE TABLE_SCHEMA = ? and partition_name is not null and table_name=? ORDER BY PARTITION_ORDINAL_POSITION, SUBPARTITION_ORDINAL_POSITION";
	        try(PreparedStatement prepareStatement = connection.prepareStatement(sql)){
				prepareStatement.setString(1, connection.getCatalog());
				prepareStatement.setString(2, tableBuilder.name());
		        try(ResultSet rs =prepareStatement.executeQuery()){
		        	if(rs.next()) {
		        		return PartitionKey.builder()
		        				.tableName(tableBuilder.name())
		        				.partitionType(PartitionType.partitionType(rs.getString("PARTITION_METHOD")))
		        				.partitionColumns(getColumns(rs.getString("PARTITION_EXPRESSION")))
		        				.build();
		        	}
		        }
	        }
	        return null;
		}

		@Override
		@Nonnull
		public Map<String, Partition.Builder> preparePartitions(@Nonnull Connection connection, @Nonnull Table.Builder tableBuilder,String tableName,String schema) throws SQLException {
			// Without a table-level key there is no type to pick a partition model, so no query is
			// sent.
			if(!tableBuilder.partitionKey().isPresent()) {
				return Collections.emptyMap();
			}
			String sql ="SELECT TABLE_NAME,PARTITION_NAME,SUBPARTITION_NAME,PARTITION_ORDINAL_POSITION,SUBPARTITION_ORDINAL_POSITION,PARTITION_METHOD,SUBPARTITION_METHOD,PARTITION_EXPRESSION,SUBPARTITION_EXPRESSION,PARTITION_DESCRIPTION FROM information_schema.partitions WHERE TABLE_SCHEMA = ? and partition_name is not null and table_name=? ORDER BY PARTITION_ORDINAL_POSITION, SUBPARTITION_ORDINAL_POSITION";
	        Map<String, Partition.Builder> partitions=new HashMap<String, Partition.Builder>();
	        try(PreparedStatement prepareStatement = connection.prepareStatement(sql);){
				prepareStatement.setString(1, connection.getCatalog());
				prepareStatement.setString(2, tableName);
		        try(ResultSet rs =prepareStatement.executeQuery()){
		        	while(rs.next()) {
		        		boolean processingSubPartitions=false;
		        		String partitionName=rs.getString("PARTITION_NAME");
		        		// a partition seen before means this row describes one of its subpartitions
		        		if(partitions.containsKey(partitionName)) {
		        			processingSubPartitions=true;
		        		}
		        		// A repeated name reuses the stored builder, so position and model come
		        		// only from that partition's first row.
		        		Partition.Builder partitionBuilder=processingSubPartitions ? partitions.get(partitionName) : Partition.builder()
		           				.name(partitionName)
		           				.tableName(tableBuilder.name())
		           				.position(rs.getInt("PARTITION_ORDINAL_POSITION"))
		           				.partitionModel(partitionModel(tableBuilder.partitionKey().get(), rs));
		           				if(!processingSubPartitions) {
		           				// A subpartition key is attached only once per partition, when the
		           				// partition is first seen. Its tableName field holds the parent
		           				// partition's name.
		           				PartitionType subPartitionType=PartitionType.partitionType(rs.getString("SUBPARTITION_METHOD"));
		           				if(subPartitionType!=null) {
		       					PartitionKey key=PartitionKey.builder()
		       							.tableName(rs.getString("PARTITION_NAME"))
		       							.partitionType(subPartitionType)
		       							.partitionColumns(getColumns(rs.getString("SUBPARTITION_EXPRESSION")))
		       							.build();
		       					partitionBuilder.partitionKey(key);
		           				}
		           				}
		           				// Every row, first or repeated, may contribute one subpartition,
		           				// but only when the partition carries a subpartition key.
		           				Partition subPartition=prepareSubPartition(partitionBuilder, rs);
		           				if(subPartition!=null) {
		           					partitionBuilder.partitions(subPartition);				
		           				}
		           				// Putting a reused builder back replaces the entry with the same
		           				// object, so the map keeps one builder per partition name.
		           				partitions.put(partitionName, partitionBuilder);
		        	}
		        }
	        }
	        return partitions;
		}
		
		private Partition prepareSubPartition(Partition.Builder partitionBuilder, ResultSet rs) throws SQLException {
			// Gives null when the partition has no subpartition key. Otherwise the model type
			// follows that subpartition key.
			return partitionBuilder.partitionKey().isPresent() ? Partition.builder()
							.name(rs.getString("SUBPARTITION_NAME"))
							.tableName(rs.getString("PARTITION_NAME"))
							.position(rs.getInt("SUBPARTITION_ORDINAL_POSITION"))
							.partitionModel(partitionModel(partitionBuilder.partitionKey().get(), rs)).build() : null;
		}
		
		private PartitionModel partitionModel(@Nonnull PartitionKey partitionKey, ResultSet rs) throws SQLException {
			// RANGE and LIST read the current row's expression and description. HASH carries no
			// data, and any other type throws.
			switch (partitionKey.partitionType()) {
			case RANGE:
				return rangeModel(rs);
			case LIST:
				return listModel(rs);
			case HASH:
				return hashModel();
			default:
				throw new UnsupportedOperationException("Unsupported partition type");
			}
		}
		private ListModel listModel(ResultSet rs) throws SQLException {
			// Only the first expression column is kept, while every description value is split on
			// commas and unquoted. For example, 'a','b' gives [a, b].
			String col=rs.getString("PARTITION_EXPRESSION");
			String value=rs.getString("PARTITION_DESCRIPTION");
			String[] cols = col.split(",");
		    String[] values = value.split(",");
			List<String> vals=new ArrayList<String>();
			for (String val : values) {
				vals.add(removeSingleQuotes(val));
			}
			return ListModel.builder()
					.column(cols[0])
					.values(vals)
					.build();
		}
		
		private HashModel hashModel() {
			return HashModel.builder()
					.build();
		}
		
		private RangeModel rangeModel(ResultSet rs) throws SQLException {
			// Columns and values are paired by position. For example, expression a,b with
			// description 10,20 gives to(a, 10) and to(b, 20). Fewer values than columns throws
			// ArrayIndexOutOfBoundsException.
			String col=rs.getString("PARTITION_EXPRESSION");
			String value=rs.getString("PARTITION_DESCRIPTION");
			String[] cols = col.split(",");
		    String[] values = value.split(",");
			RangeModel.Builder builder=RangeModel.builder();
			for(int i=0;i<cols.length;i++) {
				builder.to(cols[i], removeSingleQuotes(values[i]));
			}
			return builder.build();
		}
		
		private List<String> getColumns(String colString){
			// Nothing is trimmed, so a, b gives "a" and " b".
			return Arrays.stream(colString.split(",")).collect(Collectors.toList());	
		}
		
		private String removeEnclosingCharacters(String string, char enclosingChar) {
		    // Strips exactly one character from each end, and only when both ends match. For
		    // example, 'x' becomes x, while a lone quote, a one-sided quote or null is returned
		    // unchanged.
		    if (string != null && string.length() > 1 && string.charAt(0) == enclosingChar && string.charAt(string.length() - 1) == enclosingChar) {
		      return string.substring(1, string.length() - 1);
		    }
		    return string;
		}
		
		private String removeSingleQuotes(String string) {
			return removeEnclosingCharacters(string, '\'');
		}
}
