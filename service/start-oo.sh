#!/bin/sh
# Starts LibreOffice listening for UNO on localhost at the port given (default 8100), with a
# profile folder of its own, and stays in the foreground. Its process id goes to oo-PORT.pid, so
# that kill-oo.sh ends this instance only.
port=${1:-8100}
echo $$ > "oo-$port.pid"
exec soffice "-env:UserInstallation=file://$PWD/oo-profile-$port" --headless --invisible --norestore \
	--nologo "--accept=socket,host=localhost,port=$port;urp;"
