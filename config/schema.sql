-- Esquema de ejemplo de la base de datos (lo carga el URL de la fuente de datos jdbc/b2b al conectar).
CREATE TABLE IF NOT EXISTS sequence_numbers (table_name VARCHAR(50) PRIMARY KEY, next_id INT NOT NULL);
CREATE TABLE IF NOT EXISTS orden (ordenid INT PRIMARY KEY, vtid VARCHAR(20), seqnum VARCHAR(20), monto INT, estado VARCHAR(10));
INSERT INTO sequence_numbers (table_name, next_id)
  SELECT 'orden', 0 WHERE NOT EXISTS (SELECT 1 FROM sequence_numbers WHERE table_name = 'orden');
