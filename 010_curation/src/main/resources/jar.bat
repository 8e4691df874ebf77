@echo off
rem Packs the generated curation logic: jar.bat <jarName> <classDir> [<hookJar>|null]
rem The classes compiled into <classDir>, with the classes of the hook jar (copied there
rem beforehand), go into <classDir>\<jarName>.jar.
set JAR=jar
if defined JAVA_HOME if exist "%JAVA_HOME%\bin\jar.exe" set JAR="%JAVA_HOME%\bin\jar.exe"
cd /d "%~2" || exit /b 1
if not "%~3"=="" if not "%~3"=="null" if exist "%~3" (
	%JAR% xf "%~3" || exit /b 1
	rmdir /s /q META-INF 2>nul
	del "%~3"
)
if exist "%~1.jar" del "%~1.jar"
if exist "..\%~1.jar" del "..\%~1.jar"
%JAR% cf "..\%~1.jar" . && move /y "..\%~1.jar" "%~1.jar" >nul
