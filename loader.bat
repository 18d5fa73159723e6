@java -cp "%~dp0target\classes;%~dp0target\lib\*" com.renretor.ldapimport.ImportRunner %*
