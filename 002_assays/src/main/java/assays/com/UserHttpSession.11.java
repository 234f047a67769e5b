package assays.com;

import assays.hibernate.Assay;
import assays.hibernate.AssayUser;
import assays.hibernate.MetadataManager;
import assays.hibernate.Parameter;
import assays.hibernate.ParameterType;
import assays.hibernate.StudyGroup;
import assays.hibernate.StudyView;
import assays.hibernate.Technology;
import java.util.HashMap;
import java.util.List;
import javax.servlet.http.HttpServletRequest;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Per-user session state: the Hibernate session, the current user and the current technology,
 * study view, group and assay. It also holds the objects being edited and the field validation
 * results.
 */
public final class UserHttpSession {
	private Session hibSess = null;
	private AssayUser currentUser = null;
	private int technolCount = 0;
	private MetadataManager mdm = null;
	private Technology currentTechnology = null;
	private StudyView currentStudyView = null;
	private StudyGroup currentStudyGroup = null;
	private Assay currentAssay = null;
// Изменяемые объекты.
	private StudyView tempStudyView = null;
	private StudyGroup tempStudyGroup = null;
	private Assay tempAssay = null;
	/**
	 * Maps a field name to the message code that getFigureError shows next to it. Null means
	 * nothing has been recorded.
	 */
	private HashMap<String, Integer> invalidFields = null;

    /**
     * Возвращает <select> технологий: администратору - все технологии,
     * остальным - с учетом прав доступа текущего пользователя.
     * При ошибке возвращает пустую строку.
     */
    public  String getTechnologyPrompter(String field) throws Exception {
	    String s = "";
	    try {
			// Write administrators get every technology. When field is given, it is the selected
			// id and must parse as a long.
			if( isWriteAdminSession() ) {
				if( field == null )
					{ return getObjectPrompter(Technology.class, null ); }
				else
					{ return getObjectPrompter(Technology.class, Long.parseLong(field) ); }
			}
			// Access rows of the current user, used by both non-admin paths.
			Query query1 = hibSess.createQuery("from TechnologyAccess rights where rights.user = :current");
			query1.setLong( "current", currentUser.getId() );
			List myAccess = query1.list();
			// A negative technolCount builds the list from all technologies together with the
			// access rows. Otherwise only the access rows are used.
			if( technolCount < 0 ) {
				List allTechnologies = getAllObjects(Technology.class);
				s = PromptUtil.getTechnologyPrompterFromTechnologyList1( myAccess, allTechnologies, field);
			} else
				{ s = PromptUtil.getTechnologyPrompterFromAccessList1( myAccess, field); }
	    } catch ( Exception e) {
		    System.out.println( e.getMessage() );
		    System.out.flush();
    }
	    return s;
  } // getTechnologyPrompter

	/**
	 * Null when no technology is selected. The other id getters below follow the same rule.
	 */
	public  Long getCurrentTechnologyId() {
		return currentTechnology == null ? null : currentTechnology.getId();
	}
	public  Technology getCurrentTechnology() {
		return currentTechnology;
	}

	public  Long getCurrentStudyViewId() {
		return currentStudyView == null ? null : currentStudyView.getId();
	}
	public  StudyView getCurrentStudyView() {
		return currentStudyView;
	}

	public  Long getCurrentStudyGroupId() {
		return currentStudyGroup == null ? null : currentStudyGroup.getId();
	}
	public  StudyGroup getCurrentStudyGroup() {
		return currentStudyGroup;
	}

	public  Long getCurrentAssayId() {
		return currentAssay == null ? null : currentAssay.getId();
	}
	public  Assay getCurrentAssay() {
		return currentAssay;
	}

	public StudyView getTempStudyView() {
		return tempStudyView;
	}
	public  StudyGroup getTempStudyGroup() {
		return tempStudyGroup;
	}
// Изменяемый assay; если его нет - исключение.
    public  Assay getTempAssay() throws Exception {
		// Callers that need the edited assay get an exception instead of null when none is set.
		if( tempAssay == null ) { throw new Exception(getMyMessage( 12 ) ); }
		return tempAssay;
	}

// ====================================
// Сброс текущих объектов сессии.
	private boolean resetCurrents() {
		resetRequestTechnology();
		resetTransactionObjects();
		mdm = null;
		currentAssay = null;
		currentStudyGroup = null;
		currentStudyView = null;
		currentTechnology = null;
		currentUser = null;
		resetAliquotFilter();
		resetAllBatch();
		return true;
	} // resetCurrents

    /**
     * Validating reader for a plain servlet request. It records problems in invalidFields instead
     * of throwing, and it returns the value in the same comma-separated layout as
     * getParameterValue.
     */
    private String getParameterValue0(String field_name, Parameter param, HttpServletRequest request) {
	String mparam = request.getParameter( field_name );
	ParameterType ptd = param.getParameterType();
	int basetype = ptd.getBaseType();
	int numb = (int)(ptd.getAttribute1()); // количество значений, из двух и трех частей даты - сколько используется
	// Unlike getParameterValue, an absent field skips every check here and null is returned.
	if( mparam != null )
	{
	  // An empty required value gets code 10 and is returned as "" without further formatting.
	  if( param.isRequired() && mparam.equals("") ) {
		setInvalidFields(field_name, 10);
	  } else if( basetype == 5 ) {
	    // Text longer than 200 characters gets code 9 but is still returned.
	    if( mparam.length() > 200 ) {
			  setInvalidFields(field_name, 9);
			}
	  } else if( basetype == 2 ) {
	    if( !Util.checkIntegerValue(mparam) )
		    { setInvalidFields(field_name, 7); }
	  } else if( basetype == 3 ) { // float
	    if(       !Util.checkFloatValue(mparam) )
		    { setInvalidFields(field_name, 7); }
	  } else if( basetype == 9 ) { // group of float
	    StringBuffer bufmfloat = new StringBuffer();
	    if( !(mparam == null || mparam.equals("")) ) {
	      if( !Util.checkFloatValue(mparam) )
			    { setInvalidFields(field_name, 7);  }
				bufmfloat.append( mparam );
			}
			bufmfloat.append( ',' ); // отбиваем от следующего;
	    for( int i = 1; i < numb; i++ ) {
	      mparam = request.getParameter( field_name + i );
	      if( !(mparam == null || mparam.equals("")) ) {
		      if( !Util.checkFloatValue(mparam) )
				    { setInvalidFields( field_name+i, 7); }
				  bufmfloat.append( mparam );
				}
				bufmfloat.append( ',' );
			}
			mparam = bufmfloat.toString();
		} else if( basetype == 10 ) { // group of int
	    StringBuffer bufmint = new StringBuffer();
	    if( !(mparam == null || mparam.equals("")) ) {
	      if( !Util.checkIntegerValue(mparam) )
			    { setInvalidFields(field_name, 7);  }
				bufmint.append( mparam );
			}
			bufmint.append( ',' ); // отбиваем от следующего;
	    for( int i = 1; i < numb; i++ ) {
	      mparam = request.getParameter( field_name + i );
	      if( !(mparam == null || mparam.equals("")) ) {
		      if( !Util.checkIntegerValue(mparam) )
				    { setInvalidFields( field_name+i, 7); }
				  bufmint.append( mparam );
				}
				bufmint.append( ',' );
			}
			mparam = bufmint.toString();
		} else if( basetype == 6 ) { // DATE
		  StringBuffer bufmdatetime = new StringBuffer();
		boolean unempty = true;
			if( !(mparam == null || mparam.equals("")) ) { // Есть хоть что-то
			  bufmdatetime.append( mparam ); // первое значение
				unempty = false;
				if( !Util.checkInteger(mparam, 1900, Util.getThisYear() ) )
				    { setInvalidFields(field_name, 5); }
			}
			bufmdatetime.append( ',' ); // 1
			String prev_name = null;
			String name = null;
			if( numb > 1 ) {
				prev_name = field_name;
				name = field_name + '1';
				mparam = request.getParameter( name ); // mon
				if( !(mparam == null || mparam.equals("")) ) { // Есть хоть что-то
					if( unempty ) { setInvalidFields(prev_name, 5); }
					if( !Util.checkInteger(mparam, 1,12 ) )
						{ setInvalidFields(name, 5); }
					else if( mparam.length() == 1 ) // Здесь добавляем нужный "0"
								{ bufmdatetime.append( '0' ); }
					bufmdatetime.append( mparam ); // второе значение
					unempty = false;
				} else if( !unempty ) { // Данное значение отсутствует, а предыдущее не отсутствует
					setInvalidFields(name, 5 );
				}
			}
			bufmdatetime.append( ',' ); // 2
			if( numb > 1 ) {
				prev_name = name;
				name = field_name + '2';
				mparam = request.getParameter( name ); // day
				if( !(mparam == null || mparam.equals("")) ) { // Есть хоть что-то
					if( unempty ) { setInvalidFields(prev_name, 5); }
					if( !Util.checkInteger(mparam, 1,31 ) )
						{ setInvalidFields(name, 5); }
					else if( mparam.length() == 1 ) // Здесь добавляем нужный "0"
								{ bufmdatetime.append( '0' ); }
					bufmdatetime.append( mparam ); // третье значение
					unempty = false;
				} else if( !unempty ) { // Данное значение отсутствует, а предыдущее не отсутствует
					setInvalidFields(name, 5);
				}
			}
				bufmdatetime.append( ',' ); // 3
			if( numb > 2 ) {
				prev_name = name;
				name = field_name + '3';
				mparam = request.getParameter( name ); // hour
				if( !(mparam == null || mparam.equals("")) ) { // Есть хоть что-то
					if( unempty ) { setInvalidFields(prev_name, 5); }
					if( !Util.checkInteger(mparam, 0,23 ) )
						{ setInvalidFields(name, 5); }
					else if( mparam.length() == 1 ) // Здесь добавляем нужный "0"
								{ bufmdatetime.append( '0' ); }
					bufmdatetime.append( mparam ); // четвертое значение
					unempty = false;
				} else if( !unempty ) { // Данное значение отсутствует, а предыдущее не отсутствует
					setInvalidFields(name, 5);
				}
			}
				bufmdatetime.append( ',' ); // 4
			if( numb > 2 ) {
				prev_name = name;
				name = field_name + '4';
				mparam = request.getParameter( name ); // min
				if( !(mparam == null || mparam.equals("")) ) { // Есть хоть что-то
					if( unempty ) { setInvalidFields(prev_name, 5); }
					if( !Util.checkInteger(mparam, 0,59 ) )
						{ setInvalidFields(name, 5); }
					else if( mparam.length() == 1 ) // Здесь добавляем нужный "0"
								{ bufmdatetime.append( '0' ); }
					bufmdatetime.append( mparam ); // пятое значение
				} else if( !unempty ) { // Данное значение отсутствует, а предыдущее не отсутствует
					setInvalidFields(name, 5);
				}
			}// 5
			bufmdatetime.append( ',' ); 
			mparam = bufmdatetime.toString();
		} else if( basetype == 8 ) { // TIME частичное "h,m,s"
	    StringBuffer buft = new StringBuffer();
			String name = field_name;
			int count = 0;
			// numb uses the same flag layout as in getParameterValue: 4 for hours, 2 for minutes
			// and 1 for seconds.
			if( numb >= 4 ) { // hour
				numb -= 4;
			  if( !(mparam == null || mparam.equals("")) ) {
					buft.append( mparam );
					if( !Util.checkIntegerValue(mparam) )
							{ setInvalidFields(name, 11); }
			  }
				count++;
			  name = field_name + count;
				mparam = request.getParameter( name );
			}
				buft.append( ',' ); // 1
			if( numb >= 2 ) { // min
				numb -= 2;
			  if( !(mparam == null || mparam.equals("")) ) {
					buft.append( mparam );
					if( !(count != 0 || Util.checkIntegerValue(mparam) ) ||
							!Util.checkInteger(mparam, 0,59 ) )
							{ setInvalidFields(name, 11); }
			  }
				count++;
			  name = field_name + count;
				mparam = request.getParameter( name );
			}
				buft.append( ',' ); // 2
			if( numb >= 1 ) { // sec
			  if( !(mparam == null || mparam.equals("")) ) {
					buft.append( mparam );
					if( !(count != 0 || Util.checkIntegerValue(mparam) ) ||
							!Util.checkInteger(mparam, 0,59 ) )
							{ setInvalidFields(name, 11); }
			  }
			} // 3
				buft.append( ',' );
			mparam = buft.toString();
		} else if( basetype == 11 ) { // href
			StringBuffer bufhref = new StringBuffer();
			if( !(mparam == null || mparam.equals("")) ) {
				bufhref.append( mparam );
			}
				// Same separator and second field as in getParameterValue.
				bufhref.append( "\\\\\\" ); // разделитель
			mparam = request.getParameter( field_name + 'x' ); // кусочек href
			if( !(mparam == null || mparam.equals("")) ) {
				bufhref.append( mparam );
			}
			mparam = bufhref.toString();
		}
	}
	return mparam;
    } // getParameterValue0

    // Значение параметра из разобранного запроса с проверкой введенных значений
    private String getParameterValue( String field_name, Parameter param, RequestParser request) {
	String mparam = request.getParameter( field_name );
	ParameterType ptd = param.getParameterType();
	int basetype = ptd.getBaseType();
	int numb = (int)(ptd.getAttribute1()); // количество значений, из двух и трех частей даты - сколько используется
	// A single-value basetype 7 skips the required check and defaults to "0" when absent.
	if( basetype == 7 && numb < 2 ) {
		if( mparam == null ) mparam = "0";
	} else if( param.isRequired() && ( mparam == null ||  mparam.equals("")) ) {
		setInvalidFields(field_name, 10);
	} else if( basetype == 5 ) {
	    if( mparam.length() > 200 ) {
			  setInvalidFields(field_name, 9);
			}
	} else if( basetype == 2 ) {
	    if( !Util.checkIntegerValue(mparam) )
		    { setInvalidFields(field_name, 7); }
	} else if( basetype == 3 ) { // float
	    if(       !Util.checkFloatValue(mparam) )
		    { setInvalidFields(field_name, 7); }
	} else if( basetype == 9 ) { // group of float
	    StringBuffer bufmfloat = new StringBuffer();
	    if( !(mparam == null || mparam.equals("")) ) {
	      if( !Util.checkFloatValue(mparam) )
			    { setInvalidFields(field_name, 7);  }
				bufmfloat.append( mparam );
			}
			bufmfloat.append( ',' ); // отбиваем от следующего;
	    // Sub-fields are field_name1 up to field_name(numb-1). Every slot gets a trailing comma
	    // even when empty, so positions survive: "1.5", "" and "2" with numb = 3 give "1.5,,2,". A
	    // bad value is flagged under its own sub-field name but is still stored.
	    for( int i = 1; i < numb; i++ ) {
	      mparam = request.getParameter( field_name + i );
	      if( !(mparam == null || mparam.equals("")) ) {
		      if( !Util.checkFloatValue(mparam) )
				    { setInvalidFields( field_name+i, 7); }
				  bufmfloat.append( mparam );
				}
				bufmfloat.append( ',' );
			}
			mparam = bufmfloat.toString();
	} else if( basetype == 10 ) { // group of int
	    StringBuffer bufmint = new StringBuffer();
	    if( !(mparam == null || mparam.equals("")) ) {
	      if( !Util.checkIntegerValue(mparam) )
			    { setInvalidFields(field_name, 7);  }
				bufmint.append( mparam );
			}
			bufmint.append( ',' ); // отбиваем от следующего;
	    for( int i = 1; i < numb; i++ ) {
	      mparam = request.getParameter( field_name + i );
	      if( !(mparam == null || mparam.equals("")) ) {
		      if( !Util.checkIntegerValue(mparam) )
				    { setInvalidFields( field_name+i, 7); }
				  bufmint.append( mparam );
				}
				bufmint.append( ',' );
			}
			mparam = bufmint.toString();
	} else if( basetype == 6 ) { // Дата-время
		  StringBuffer bufmdatetime = new StringBuffer();
		// unempty stays true until some date part has been seen. A present part after an empty one
		// flags the previous field. A missing part after a present one flags the missing field. So
		// once a date is started, every later enabled part is required.
		boolean unempty = true;
			if( !(mparam == null || mparam.equals("")) ) { // Есть хоть что-то
			  bufmdatetime.append( mparam ); // первое значение
				unempty = false;
				// The year must lie between 1900 and the current year.
				if( !Util.checkInteger(mparam, 1900, Util.getThisYear() ) )
				    { setInvalidFields(field_name, 5); }
			}
			bufmdatetime.append( ',' ); // 1
			String prev_name = null;
			String name = null;
			// Month and day are read only when numb > 1, and hour and minute only when numb > 2.
			// All five slots and their commas are always written.
			if( numb > 1 ) {
				prev_name = field_name;
				name = field_name + '1';
				mparam = request.getParameter( name ); // mon
				if( !(mparam == null || mparam.equals("")) ) { // Есть хоть что-то
					if( unempty ) { setInvalidFields(prev_name, 5); }
					// A one-digit value is padded with "0" only when it passes the range check. An
					// out-of-range value is stored as typed.
					if( !Util.checkInteger(mparam, 1,12 ) )
						{ setInvalidFields(name, 5); }
					else if( mparam.length() == 1 ) // Здесь добавляем нужный "0"
								{ bufmdatetime.append( '0' ); }
					bufmdatetime.append( mparam ); // второе значение
					unempty = false;
				} else if( !unempty ) { // Данное значение отсутствует, а предыдущее не отсутствует
					setInvalidFields(name, 5 );
				}
			}
			bufmdatetime.append( ',' ); // 2
			if( numb > 1 ) {
				prev_name = name;
				name = field_name + '2';
				mparam = request.getParameter( name ); // day
				if( !(mparam == null || mparam.equals("")) ) { // Есть хоть что-то
					if( unempty ) { setInvalidFields(prev_name, 5); }
					if( !Util.checkInteger(mparam, 1,31 ) )
						{ setInvalidFields(name, 5); }
					else if( mparam.length() == 1 ) // Здесь добавляем нужный "0"
								{ bufmdatetime.append( '0' ); }
					bufmdatetime.append( mparam ); // третье значение
					unempty = false;
				} else if( !unempty ) { // Данное значение отсутствует, а предыдущее не отсутствует
					setInvalidFields(name, 5);
				}
			}
				bufmdatetime.append( ',' ); // 3
			if( numb > 2 ) {
				prev_name = name;
				name = field_name + '3';
				mparam = request.getParameter( name ); // hour
				if( !(mparam == null || mparam.equals("")) ) { // Есть хоть что-то
					if( unempty ) { setInvalidFields(prev_name, 5); }
					if( !Util.checkInteger(mparam, 0,23 ) )
						{ setInvalidFields(name, 5); }
					else if( mparam.length() == 1 ) // Здесь добавляем нужный "0"
								{ bufmdatetime.append( '0' ); }
					bufmdatetime.append( mparam ); // четвертое значение
					unempty = false;
				} else if( !unempty ) { // Данное значение отсутствует, а предыдущее не отсутствует
					setInvalidFields(name, 5);
				}
			}
				bufmdatetime.append( ',' ); // 4
			if( numb > 2 ) {
				prev_name = name;
				name = field_name + '4';
				mparam = request.getParameter( name ); // min
				if( !(mparam == null || mparam.equals("")) ) { // Есть хоть что-то
					if( unempty ) { setInvalidFields(prev_name, 5); }
					if( !Util.checkInteger(mparam, 0,59 ) )
						{ setInvalidFields(name, 5); }
					else if( mparam.length() == 1 ) // Здесь добавляем нужный "0"
								{ bufmdatetime.append( '0' ); }
					// Minute is the last part, so unempty is not updated here.
					bufmdatetime.append( mparam ); // пятое значение
				} else if( !unempty ) { // Данное значение отсутствует, а предыдущее не отсутствует
					setInvalidFields(name, 5);
				}
			}// 5
			bufmdatetime.append( ',' ); 
			// Example: year 2020, month 3 and day 7 with numb = 2 give "2020,03,07,,,".
			mparam = bufmdatetime.toString();
	} else if( basetype == 8 ) { // Время "h,m,s"
	    StringBuffer buft = new StringBuffer();
			String name = field_name;
			int count = 0;
			// For basetype 8, attribute1 works as a set of flags: 4 enables hours, 2 minutes and 1
			// seconds, taken off in that order. With numb = 6 only hours and minutes are read;
			// with numb = 3 only minutes and seconds.
			if( numb >= 4 ) { // hour
				numb -= 4;
			  if( !(mparam == null || mparam.equals("")) ) {
					buft.append( mparam );
					if( !Util.checkIntegerValue(mparam) )
							{ setInvalidFields(name, 11); }
			  }
				// The counter advances only for enabled parts. The first enabled part is read from
				// field_name and later ones from field_name1, then field_name2. With numb = 3,
				// minutes come from field_name and seconds from field_name1.
				count++;
			  name = field_name + count;
				mparam = request.getParameter( name );
			}
				buft.append( ',' ); // 1
			if( numb >= 2 ) { // min
				numb -= 2;
			  if( !(mparam == null || mparam.equals("")) ) {
					buft.append( mparam );
					// Minutes and seconds get code 11 unless they pass the 0..59 check. Hours only
					// need to be an integer.
					if( !(count != 0 || Util.checkIntegerValue(mparam) ) ||
							!Util.checkInteger(mparam, 0,59 ) )
							{ setInvalidFields(name, 11); }
			  }
				count++;
			  name = field_name + count;
				mparam = request.getParameter( name );
			}
				buft.append( ',' ); // 2
			if( numb >= 1 ) { // sec
			  if( !(mparam == null || mparam.equals("")) ) {
					buft.append( mparam );
					if( !(count != 0 || Util.checkIntegerValue(mparam) ) ||
							!Util.checkInteger(mparam, 0,59 ) )
							{ setInvalidFields(name, 11); }
			  }
			}
				// Three slots are always written, empty ones included. For example, hours "5" and
				// minutes "30" with numb = 6 give "5,30,,".
				buft.append( ',' ); // 3
			mparam = buft.toString();
	} else if( basetype == 11 ) { // href
		StringBuffer bufhref = new StringBuffer();
		if( !(mparam == null || mparam.equals("")) ) {
			bufhref.append( mparam );
		}
			// The separator is three backslash characters and is always written, so an empty link
			// still yields the separator alone. The second part comes from field_name + "x".
			bufhref.append( "\\\\\\" ); // разделитель
		mparam = request.getParameter(field_name + 'x' ); // кусочек href
		if( !(mparam == null || mparam.equals("")) ) {
			bufhref.append( mparam );
		}
		mparam = bufhref.toString();
	}
	return mparam;
    } // getParameterValue


    /**
     * Builds the stored string with no validation and no zero padding. It writes the same number
     * of slots as the validating readers. Groups 9 and 10 share one format.
     */
    private String getParameterValueForSave(String field_name, Parameter param, RequestParser request) {
	String mparam = request.getParameter( field_name );
	ParameterType ptd = param.getParameterType();
	int basetype = ptd.getBaseType();
	int numb = (int)(ptd.getAttribute1()); // количество значений, из двух и трех частей даты - сколько используется
	if( basetype == 6 ) { // Дата-время
		  StringBuffer bufmdatetime = new StringBuffer();
			if( !(mparam == null || mparam.equals("")) ) { // Есть хоть что-то
			  bufmdatetime.append( mparam ); // первое значение
			}
				bufmdatetime.append( ',' ); // 1
			if( numb > 1 ) {
				mparam = request.getParameter( field_name + '1' );
				if( !(mparam == null || mparam.equals("")) ) { // Есть хоть что-то
					bufmdatetime.append( mparam ); // второе значение
				}
			}
				bufmdatetime.append( ',' ); // 2
			if( numb > 1 ) {
			  mparam = request.getParameter( field_name + '2' );
				if( !(mparam == null || mparam.equals("")) ) { // Есть хоть что-то
					bufmdatetime.append( mparam ); // третье значение
				}
			}
				bufmdatetime.append( ',' ); // 3
			if( numb > 2 ) {
			  mparam = request.getParameter( field_name + '3' );
				if( !(mparam == null || mparam.equals("")) ) { // Есть хоть что-то
					bufmdatetime.append( mparam ); // четвертое значение
				}
			}
				bufmdatetime.append( ',' ); // 4
			if( numb > 2 ) {
			  mparam = request.getParameter( field_name + '4' );
				if( !(mparam == null || mparam.equals("")) ) { // Есть хоть что-то
					bufmdatetime.append( mparam ); // пятое значение
				}
			}// 5
			bufmdatetime.append( ',' ); 
			mparam = bufmdatetime.toString();
	} else if( basetype == 8 ) { // Время "h,m,s"
	    StringBuffer buft = new StringBuffer();
			int count = 0;
			if( numb >= 4 ) { // hour
				numb -= 4;
			  if( !(mparam == null || mparam.equals("")) ) {
					buft.append( mparam );
			  }
				count++;
				mparam = request.getParameter( field_name + count );
			}
				buft.append( ',' ); // 1
			if( numb >= 2 ) { // min
				numb -= 2;
			  if( !(mparam == null || mparam.equals("")) ) {
					buft.append( mparam );
			  }
				count++;
				mparam = request.getParameter( field_name + count );
			}
				buft.append( ',' ); // 2
			if( numb >= 1 ) { // sec
			  if( !(mparam == null || mparam.equals("")) ) {
					buft.append( mparam );
			  }
			}
				buft.append( ',' ); // 3
			mparam = buft.toString();
	} else if( basetype == 9 || basetype == 10 ) { // group of float or int
	    StringBuffer bufmfloat = new StringBuffer();
	    if( !(mparam == null || mparam.equals("")) ) {
				bufmfloat.append( mparam );
			}
			bufmfloat.append( ',' ); // отбиваем от следующего;
	    for( int i = 1; i < numb; i++ ) {
	      mparam = request.getParameter( field_name + i );
	      if( !(mparam == null || mparam.equals("")) ) {
				  bufmfloat.append( mparam );
				}
				bufmfloat.append( ',' );
			}
			mparam = bufmfloat.toString();
	} else if( basetype == 11 ) { // href
		StringBuffer bufhref = new StringBuffer();
		if( !(mparam == null || mparam.equals("")) ) {
			bufhref.append( mparam );
		}
			bufhref.append( "\\\\\\" ); // разделитель
		mparam = request.getParameter(field_name + 'x' ); // кусочек href
		if( !(mparam == null || mparam.equals("")) ) {
			bufhref.append( mparam );
		}
		mparam = bufhref.toString();
	}
	return mparam;
    } // getParameterValueForSave


    /**
     * Returns a fragment with a leading space, for insertion inside an HTML tag, carrying the
     * recorded message as its title. Empty when the field has no recorded code or nothing was
     * recorded at all.
     */
    private String getFigureError( String field_name ) {
	if( invalidFields != null ) {
		Integer rezult = invalidFields.get(field_name );
		if( rezult != null ) {
		return " id=\"kluda\" title=\""+  getMyMessage(rezult.intValue() )+ "\"";
	}}
	return "";
    } // getFigureError

    /**
     * styl below 1 adds nothing. Values 1 and 2 disable the control with two different
     * backgrounds. Values 3 and above keep it enabled with a third background.
     */
    private String getFigureBackgr(int styl) {
	return styl < 1 ? "" : 
	    styl < 2 ? " disabled style=\"background-color:#FFFFFF;\"" : 
	    styl < 3 ? " disabled style=\"background-color:#E5EAF0;\""
		     : " style=\"background-color:#F0C0C0;\"";
   } // getFigureBackgr
} // UserHttpSession
