// Turns a delimited text file into rows: one row a line, whole numbers as Integer, others as text.
// IJ: extensions=csv;txt displayName=Delimited\ text
// IJ: tableFirstFormat=true
def delimiter = ','
DATA_CONSUMER.consumeMessage("Reading " + new File(FILE).name)
new File(FILE).eachLine('UTF-8') { line ->
  if (line.isBlank()) return
  DATA_CONSUMER.consume(line.split(delimiter, -1).collect { it.isInteger() ? it.toInteger() : it } as Object[])
}
