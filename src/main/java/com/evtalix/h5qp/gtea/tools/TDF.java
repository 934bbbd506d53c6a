/*
 * Loads a comma-separated, typed data table from a file or a string and serves typed lookups by
 * row index and field name. LoadFile and LoadFromStr both feed ParseData, which reads every line
 * and passes the array to Parse. Parse checks the header, reads the type and name rows, skips
 * comment lines, and turns each remaining line into one JSONArray record through ParseRecord. The
 * getters find a column by name, check that its declared type letter matches, and fall back to the
 * caller's default on any mismatch, bad row index or conversion error.
 */
package com.evtalix.h5qp.gtea.tools;

import com.evtalix.h5qp.gtea.utils.ComFunc;
import com.evtalix.h5qp.gtea.utils.Trace;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONTokener;

/*
** 解析TDF格式的数据表
** 第一行：	文件标识：TDF1.0
** 第二行：	格式名称：d 整型； s 字符串；f 浮点型； v 数组
** 第三行：	字段名称，第一个字段一般作为 key
** 第四行开始：各种字段值，按JSON数组元素的格式书写，可以嵌套数组，左右括号[]
** 以 // 或 -- 开头的行为注释，段落注释以斜杠星号开始、星号斜杠结束
*/

public class TDF
{
	//解析文件完整路径
	private String			m_sFileName;
	private Vector<String>	m_szFieldsType	= new Vector<String>();	//字段类型
	private Vector<String>	m_szFieldsName	= new Vector<String>();	//字段名称
	/**
	 * Each stored record has exactly as many elements as m_szFieldsType, and its position in this
	 * vector is the row index that GetInt, GetStr, GetDouble and GetArray take.
	 */
	private Vector<JSONArray> m_szRecords	= new Vector<JSONArray>(); //所有记录

	
	/*****************************************************************/
	/*
	 **字段类型 string to vector 
	 */
	private Boolean ParseFieldsType ( String sBuf )
	{
		// Starts a new vector on every call, so reparsing never appends to an earlier header, and
		// a rejected row leaves only the letters read before it.
		this.m_szFieldsType	= new Vector<String>();
		Boolean bOK			= false;
		String szField[]	= sBuf.split(",");
		if( szField == null || szField.length == 0 )
			return bOK;
		
		for( int i=0; i<szField.length; i++ ) {
			String sType = ComFunc.RemoveStrBlank(szField[i]);
			// The letters are matched case-insensitively but stored as written. A single unknown
			// letter fails the whole type row; for example "d,s,x" returns false after storing "d"
			// and "s".
			if( sType.equalsIgnoreCase("d") ||
				sType.equalsIgnoreCase("s") ||
				sType.equalsIgnoreCase("f") ||
				sType.equalsIgnoreCase("v")
			)
			{
				this.m_szFieldsType.add(sType);
			}
			else {
				return false;
			}
		}		
		return true;
	}
	
	/*
	 **字段名称 string to vector
	 */
	private Boolean ParseFieldsName ( String sBuf )
	{
		this.m_szFieldsName	= new Vector<String>();
		Boolean bOK			= false;
		String szField[]	= sBuf.split(",");
		if( szField == null || szField.length == 0 )
			return bOK;
		
		for( int i=0; i<szField.length; i++ ) {
			String sName = ComFunc.RemoveStrBlank(szField[i]);
			// Blank entries are dropped rather than kept as empty names. So "id,,name" gives two
			// names, and Parse then rejects the file if three types were declared.
			if( sName == null || sName.length() == 0 )
				continue; // 有可能是个空的
			this.m_szFieldsName.add(sName);
		}		
		return true;
	}
	
	/*
	 * 把一行的字符串，进行分离，解析分析，然后塞到TDF里面
	 */
	private Boolean ParseRecord ( int lineid, String sLine )
	{
		Boolean bOK		= true;
		int len	= sLine.length();

		// 完全空的行，不需要考虑次
		if( len == 0 )
			return bOK;
		
		// 把文本格式中的数组，转换成JSON array 格式来解析，这样省事多了手工来解析
		try {
			JSONArray ss	= null;
			
			{// 分析到同一个Record中
				// Wrapping the line in brackets lets the JSON tokener split the fields. For
				// example, 1001,"sword",2.5,[1,2] becomes a four-element array, and nested
				// brackets become nested arrays.
				String json	= "[" + sLine + "]";
				JSONTokener jsonTokener = new JSONTokener( json );
				ss	= (JSONArray) jsonTokener.nextValue();	
			}
			
			// A row whose element count differs from the declared field count is not stored, so
			// every stored record can be indexed by any column position.
			if( ss == null || ss.length() != this.m_szFieldsType.size() )
			{
				bOK			= false;
			}
			else {
				this.m_szRecords.add(ss);
			}

		} catch (Exception e) {
			// Any tokenizer failure, or a line that does not form a JSON array, is logged with the
			// row index and the raw text, and the row is dropped.
			e.printStackTrace();
			bOK	= false;
			Trace.error(m_sFileName, "解析错误,", lineid, ":", sLine);
		}
		
		// 解析结果
		return bOK;
	}

	/******************************************************************/
	/*
	*	参数1，文件完整路径
	*/
	
	public Boolean LoadFile( String sFile )
	{
		Boolean bOK = false;
		
		File file	= new File(sFile);
		// A missing path or a directory returns false before any parsing, leaving m_sFileName and
		// the parsed data unchanged.
		if( file.exists() && file.isFile() ) {
			this.m_sFileName	= sFile;
			
			//读取文件中的数据，去掉BOM后解析
			try {
				
				InputStream reader		= new FileInputStream(file);
				BufferedReader cNet		= ComFunc.ReadBOMString(reader, "utf-8");
				bOK	= ParseData(cNet);	
			}
			catch( Exception ioe )
			{
				bOK = false;
			}	
		}
		
		//解析结果
		return bOK;
	}
	
	/*
	*	参数1，文件内容
	*/
	public Boolean LoadFromStr(String content, String filename)
	{
		this.m_sFileName	= filename;
		// The name is stored only so that Trace messages can identify the source; the content
		// itself is read as UTF-8 after the BOM handling in ComFunc.
		return ParseData(ComFunc.ReadBOMString(new ByteArrayInputStream(content.getBytes()), "utf-8"));
	}

	private Boolean ParseData( BufferedReader cNet )
	{
		
		try {
			// 先读入所有的数据行
			ArrayList<String> kk = new ArrayList<String>();
			// All lines are buffered first because Parse needs random access to the first three
			// header lines. Any read failure makes the whole load return false.
			String cLine = cNet.readLine();
			while( cLine != null )
			{
				kk.add(cLine);
				cLine = cNet.readLine();
			}
			// 把所有掉数据，全部灌入数据表
			cNet.close();
			
			// 直接按照字符串矩阵方式输入
			return Parse(kk.toArray(new String[kk.size()]));
		}
		catch (Exception e) {
			// 退出数据
			return false;
		}
	}

	/*************** 解析执行  **********************************/
	/*
	* 字符串矩阵
	*/
	private Boolean Parse( String[] sLines )
	{
		// 若结构不完整，返回失败
		if( sLines.length < 3 )
			return false;
		
		//第一行，检测文件头标识
		String sTDF = ComFunc.RemoveStrBlank(sLines[0]);
		// The first line must be the TDF1.0 marker, compared case-insensitively. The length check
		// above guarantees that the header, type and name rows exist.
		if( sTDF == null || !sTDF.equalsIgnoreCase("TDF1.0") ) 
		{
			Trace.error(m_sFileName, "TDF文件头错误");
			return false;
		}

		//第二行，字段类型数组
		if( !ParseFieldsType( ComFunc.RemoveStrBlank(sLines[1]) ) ) 
		{
			Trace.error(m_sFileName, "字段类型缺失");
			return false;
		}
		
		//第三行，字段名称数组
		if( !ParseFieldsName( ComFunc.RemoveStrBlank(sLines[2]) ) ) 
		{
			Trace.error(m_sFileName, "字段名称缺失");
			return false;
		}

		// 类型数组 和 名称数组 数组，必须相等
		if( m_szFieldsType.size() != m_szFieldsName.size() ) 
		{
			Trace.error(m_sFileName, "字段类型和名称数量不一致", m_szFieldsType.size(), "!=", m_szFieldsName.size() );
			return false;
		}

		//第四行开始，解析数据
		int line = 2;
		// True while inside a block comment. It persists across lines until a line containing the
		// closing marker is seen.
		boolean b = false;
		m_szRecords = new Vector<JSONArray>();

		for (int i = 3; i < sLines.length; i++ )
		{
			line++;
			//单独行的注释，	//...
			String cLine = sLines[i];
			if( cLine == null || cLine.length() == 0 )
				continue;
			// Single-line comments are recognised only at the very start of the line and only
			// outside a block comment.
			if( !b && (cLine.indexOf("//")==0 || cLine.indexOf("--")==0) )
				continue;
			
			if( cLine.indexOf("/*") == 0 )
				b	= true;		// 大段注释行开始
			
			// 每行可能有注释
			int zz = cLine.indexOf("*/");
			if( zz != -1 )
			{
				cLine = cLine.substring(zz + 2);
				b = false;
			}

			if( !b && cLine != null && cLine.length() > 0 )
			{
				// A row that fails to parse is simply not stored, and loading continues with the
				// next line.
				ParseRecord( line, cLine );
			}
		}

		Trace.info("成功解析", m_sFileName, "，数据行", m_szRecords.size() );
		// Returns true once the header checks pass, even if no data rows were stored.
		return true;
	}

	/*	数据的快速获取入口  */

	// 获取所有的键值，用于快速遍历	
	public Vector<Object> ListKeys()
	{
		Vector<Object>  szKeys	= new Vector<Object>();
		try
		{
			for( int i = 0, sz = m_szRecords.size(); i < sz; i++ )
			{
				// Collects column 0 of every record in row order. An exception stops the loop and
				// returns the keys gathered so far.
				Object o = (m_szRecords.get(i)).get(0);
				szKeys.add(o);
			}
		}
		catch (Exception e)
		{	
		}
		return szKeys;
	}

	// 直接通过Key值找到对应的数据内容
	public int FindIntKey(int nKey)
	{
		try {
			for (int i = 0, sz = m_szRecords.size(); i < sz; i++)
			{
				// Linear scan over column 0 that returns the first matching row. If any record's
				// first value cannot be read as an int, the scan ends and -1 is returned.
				int kk	= (m_szRecords.get(i)).getInt(0);
				if( kk == nKey )
					return i;
			}
		} catch (Exception e) {

		}
		return -1;
	}
	
	public int FindStrKey(String sKey)
	{
		try {
			for (int i = 0, sz = m_szRecords.size(); i < sz; i++)
			{
				String kk = (m_szRecords.get(i)).getString(0);
				// The comparison ignores case, and the first match wins. A null sKey never
				// matches, so it yields -1.
				if( kk.equalsIgnoreCase(sKey) )
					return i;
			}
		} catch (Exception e) {
		}
		return -1;
	}


	
	/*	数据查询接口，通过位置，和字段名取数据，最重要且高效的接口  */

	//获取整数
	public int GetInt( int line, String sField, int iVal)
	{
		// Checks run in a fixed order: the name must exist (the first occurrence wins for
		// duplicate names), its type letter must be "d", and the row must be in range. Only then
		// is the value read, and a failed conversion also yields iVal.
		int t = this.m_szFieldsName.indexOf(sField);
		if( t < 0 )
			return iVal;
		
		if( !this.m_szFieldsType.get(t).equals( "d" ) ) {
			return iVal;	// 顺序不一致，需要按照定义的类型来存取数据，这里避免类型问题
		}
			
		if( line < 0 || line >= this.m_szRecords.size() ) {
			return iVal;
		}
		else {
			try {
				return this.m_szRecords.get(line).getInt(t);
			}
			catch(Exception e) {
				return iVal;
			}	
		}
	}
	
	//获取字符串
	public String GetStr( int line, String sField, String sVal)
	{
		int t = this.m_szFieldsName.indexOf(sField);
		if( t < 0 )
			return sVal;
		
		// Same lookup order as GetInt, but the column must be declared "s".
		if( !this.m_szFieldsType.get(t).equals( "s" ) )
			return sVal;	// 顺序不一致，需要按照定义的类型来存取数据，这里避免类型问题
			
		if( line < 0 || line >= this.m_szRecords.size() ) {
			return sVal;
		}
		else {
			try {
				return this.m_szRecords.get(line).getString(t);
			}
			catch(Exception e) {
				return sVal;
			}	
		}
	}
	
	//获取浮点
	public Double GetDouble( int line, String sField, Double dbVal)
	{
		int t = this.m_szFieldsName.indexOf(sField);
		if( t < 0 )
			return dbVal;
		
		// Same lookup order as GetInt, but the column must be declared "f".
		if( !this.m_szFieldsType.get(t).equals( "f" ) )
			return dbVal;	// 顺序不一致，需要按照定义的类型来存取数据，这里避免类型问题
			
		if( line < 0 || line >= this.m_szRecords.size() ) {
			return dbVal;
		}
		else {
			try {
				return this.m_szRecords.get(line).getDouble(t);
			}
			catch(Exception e) {
				return dbVal;
			}	
		}
	}

	//获取数组
	/* *
		直接获取vector内容
		目前仅支持简单数组类型，元素，应该只有：
				整型		d
				字符串		s
				浮点，		f
				以及通过这三种元素组成的二维数组	
					v		[[1,"ab",2.5],[6,"df",7.8]]
	*/
	public Vector<Object> GetArray( int line, String sField )
	{
		Vector<Object> zz	= new Vector<Object>();
		int t = this.m_szFieldsName.indexOf(sField);
		if( t < 0 )
			return zz;
		
		if( !this.m_szFieldsType.get(t).equals( "v" ) )
			return zz;	// 顺序不一致，需要按照定义的类型来存取数据，这里避免类型问题
			
		if( line < 0 || line >= this.m_szRecords.size() )
			return zz;
				
		try {
			// A column declared "v" must hold a JSON array. If it does not, the empty vector is
			// returned. Otherwise each element is converted through Cov2STD, so nested arrays
			// become nested Vectors.
			JSONArray cList	= this.m_szRecords.get(line).getJSONArray(t);
			for( int i=0; i<cList.length(); i++ ) 
			{ 
				Object o = cList.get(i);
				zz.add( Cov2STD(o) );
			}
			return zz;
		}
		catch(Exception e) {
			return zz;
		}	
	}

	// 直接把可能嵌套的json array 格式成标准的列表，转换成标准的Object队列
	private Object Cov2STD( Object o )
	{
		Object r	= null;
		try {
			// Only Integer, String, Float and Double values pass through, and a JSONArray becomes
			// a Vector recursively. Any other value, such as a Boolean or Long, becomes null in
			// the result.
			if( o instanceof Integer || o instanceof String || o instanceof Float || o instanceof Double )
				r	= o;
			else if( o instanceof JSONArray ) 
			{
				JSONArray oo	= (JSONArray)o;
				Vector<Object> zz = new Vector<Object>();
				for( int i = 0; i<oo.length(); i++ )
					zz.add( Cov2STD(oo.get(i)) );
				r = zz;
			}
		} catch (Exception e) {
			
		}
		return r;
	}

	
	/*	数据查询接口，通过位置，和字段名取数据，默认值是0，空、0等  */
	public int GetInt( int line, String sField)
	{
		// These overloads delegate with 0, "" or 0.0 as the fallback, so the caller cannot tell a
		// stored zero or empty string from a missing value.
		return GetInt( line, sField, 0 );
	}
	
	public String GetStr( int line, String sField )
	{
		return GetStr( line, sField, "" );
	}
	
	public double GetDouble( int line, String sField )
	{
		return GetDouble( line, sField, 0.0 );
	}

	/* *
		获取数据总行数，方便用于快速随机选取数据
	*/
	public int GetRecordCount()
	{
		// Counts only stored records, so comment lines and rejected rows are not included.
		return m_szRecords.size();
	}
}
